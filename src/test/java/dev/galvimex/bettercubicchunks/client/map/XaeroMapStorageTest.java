package dev.galvimex.bettercubicchunks.client.map;

import static org.junit.jupiter.api.Assertions.*;

import dev.galvimex.bettercubicchunks.CubeWorlds;
import dev.galvimex.bettercubicchunks.InGame;
import dev.galvimex.bettercubicchunks.server.ICubicServerLevel;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(InGame.class)
@InGame.Client
@InGame.Mods({"xaeroworldmap"})
class XaeroMapStorageTest {
    static final MappedRegistry<Biome> BIOMES = new MappedRegistry<>(Registries.BIOME);

    public record MapDimension(ResourceKey<Level> getDimId) {}

    static ResourceKey<Level> level(IntegratedServer server, String name, boolean cubic) throws Exception {
        ServerLevel level = CubeWorlds.level(server, BIOMES.asLookup(), name, cubic, 0, 512);
        if (cubic) ((ICubicServerLevel) level).bcc$cubic();
        return level.dimension();
    }

    @Test
    void onlyCubicDimensionsKeepTheirOwnMapFiles() throws Exception {
        BIOMES.register(Biomes.PLAINS, new Biome());
        IntegratedServer server = new IntegratedServer(new RegistryAccess.ImmutableRegistryAccess(List.of()));
        ResourceKey<Level> cubic = level(server, "cubic", true), flat = level(server, "flat", false);
        assertNull(XaeroMapStorage.keepsOwnFiles(new MapDimension(cubic)));
        Minecraft.getInstance().singleplayerServer = server;
        assertEquals(Boolean.TRUE, XaeroMapStorage.keepsOwnFiles(new MapDimension(cubic)));
        assertEquals(Boolean.FALSE, XaeroMapStorage.keepsOwnFiles(new MapDimension(flat)));
        assertNull(XaeroMapStorage.keepsOwnFiles(new MapDimension(ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.fromNamespaceAndPath("bcc_test", "unloaded")))));
    }
}
