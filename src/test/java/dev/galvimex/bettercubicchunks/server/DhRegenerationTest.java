/*
 * Checks that a terrain edit in a cubic level reaches the Distant Horizons cubic API as a
 * regeneration request. The test boots a game with the distanthorizons mod listed and loads this
 * class again through the mixin class loader. It runs inGame there, where the mixins apply; inGame
 * issues one edit with a height range and one without and compares the two recorded requests.
 */
package dev.galvimex.bettercubicchunks.server;

import static org.junit.jupiter.api.Assertions.*;

import com.seibel.distanthorizons.api.methods.cubic.DhApiCubic;
import com.seibel.distanthorizons.common.wrappers.world.ServerLevelWrapper;

import dev.galvimex.bettercubicchunks.CubeWorlds;
import dev.galvimex.bettercubicchunks.compat.dh.DhHooks;
import dev.galvimex.bettercubicchunks.fabric.compat.dh.FabricDhBridge;

import host.MixinHost;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.MixinEnvironment;

/** Runs in a game launched, unlike InGame's, with Distant Horizons among the mods present. */
class DhRegenerationTest {
    @Test
    void aTerrainEditOfUnknownHeightAsksDistantHorizonsForAnUnboundedRegeneration() throws Throwable {
        FabricLoaderImpl.launch(Files.createTempDirectory("bcc-game"), EnvType.SERVER, Set.of("distanthorizons"));
        ClassLoader loader = MixinHost.start(MixinEnvironment.Side.SERVER, "bettercubicchunks.mixins.json");
        // Loading the class by name through the mixin loader gives a copy whose game classes are
        // transformed; calling inGame on the class already loaded would skip that.
        Method inGame = Class.forName(getClass().getName(), true, loader).getDeclaredMethod("inGame");
        inGame.setAccessible(true);
        try {
            inGame.invoke(null);
        } catch (InvocationTargetException e) {
            // Unwrapping the cause makes an assertion failure inside inGame fail this test as
            // itself rather than as a reflection error.
            throw e.getCause();
        }
    }

    private static void inGame() throws Exception {
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        biomes.register(Biomes.PLAINS, new Biome());
        ServerLevel level = CubeWorlds.level(new MinecraftServer(new RegistryAccess.ImmutableRegistryAccess(List.of(biomes)), false),
                biomes.asLookup(), "dh", true, -256, 512);
        // what the Fabric entry point installs when DH is loaded
        DhHooks.setBridge(new FabricDhBridge());
        CubicServerLevel cubic = ((ICubicServerLevel) level).bcc$cubic();

        // The six-value edit carries a vertical range; its last two values arrive at Distant
        // Horizons as 36 and 126, while the first four pass through unchanged.
        cubic.regenerateTerrain(-20, 5, 40, 70, 60, 70);
        // Without a height, the edit sends the four horizontal values alone, asking for a
        // regeneration unbounded in height.
        cubic.regenerateTerrain(-20, 5, 40, 70);
        assertEquals(2, DhApiCubic.regenerations.size());
        assertArrayEquals(new int[] {-20, 5, 40, 70, 36, 126}, DhApiCubic.regenerations.get(0).args());
        assertArrayEquals(new int[] {-20, 5, 40, 70}, DhApiCubic.regenerations.get(1).args());
        // The request names the same wrapper Distant Horizons keeps for this level.
        assertSame(ServerLevelWrapper.getWrapper(level), DhApiCubic.regenerations.get(1).levelWrapper());
    }
}
