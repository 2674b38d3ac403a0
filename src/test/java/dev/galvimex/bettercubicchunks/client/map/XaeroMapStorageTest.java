package dev.galvimex.bettercubicchunks.client.map;

import static org.junit.jupiter.api.Assertions.*;

import dev.galvimex.bettercubicchunks.InGame;
import dev.galvimex.bettercubicchunks.core.CubicDimensions;
import dev.galvimex.bettercubicchunks.cube.CubeWorldSettings;
import dev.galvimex.bettercubicchunks.cube.GravityMode;
import dev.galvimex.bettercubicchunks.server.ICubicServerLevel;
import dev.galvimex.bettercubicchunks.worldgen.cube.CubeWorldGenerator;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.storage.LevelStorageSource.LevelStorageAccess;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(InGame.class)
@InGame.Client
@InGame.Mods({"xaeroworldmap"})
class XaeroMapStorageTest {
    static final MappedRegistry<Biome> BIOMES = new MappedRegistry<>(Registries.BIOME);

    public record MapDimension(ResourceKey<Level> getDimId) {}

    static ResourceKey<Level> level(IntegratedServer server, String name, boolean cubic) throws Exception {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("bcc_test", name);
        Holder.Reference<DimensionType> type = new MappedRegistry<DimensionType>(Registries.DIMENSION_TYPE)
                .register(ResourceKey.create(Registries.DIMENSION_TYPE, id), new DimensionType(0, 512));
        if (cubic) type.bindTags(List.of(CubicDimensions.CUBIC_TAG));
        DensityFunction zero = new DensityFunctions.Spline(null);
        ServerLevel level = new ServerLevel(server, new LevelStorageAccess(Files.createTempDirectory("bcc-world")),
                ResourceKey.create(Registries.DIMENSION, id), new LevelStem(type, new CubeWorldGenerator(
                        new CubeWorldSettings(512, 50, GravityMode.SIX_FACES, 50, false, false, 0),
                        BIOMES.asLookup())),
                new RandomState(7L, new NoiseRouter(zero, zero, zero, zero, zero, zero, zero, zero)));
        server.addLevel(level);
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
