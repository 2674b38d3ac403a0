/*
 * Runs BccMixinPluginTest's applies helper on a NeoForge dedicated server with only the
 * distanthorizons id loaded and VANILLA packing forced. Unlike the Fabric case, BlockPosMixin is
 * skipped and the worldgen mixins apply. After cubic support is marked unavailable, only the
 * NeoForge chunk wrapper applies.
 */
package dev.galvimex.bettercubicchunks.mixin;

import static dev.galvimex.bettercubicchunks.mixin.BccMixinPluginTest.applies;
import static dev.galvimex.bettercubicchunks.mixin.BccMixinPluginTest.stockDistantHorizons;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Set;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** On NeoForge with Distant Horizons only, VANILLA packing. */
class BccMixinPluginNeoForgeTest {
    @TempDir
    static Path game;

    @BeforeAll
    static void startNeoForge() {
        // Set before the loader launches, so the VANILLA layout is in effect when the plugin is
        // first asked.
        System.setProperty("bcc.positionPacking", "VANILLA");
        FMLLoader.launch(game, Dist.DEDICATED_SERVER, Set.of("distanthorizons"));
    }

    @Test
    void blockPosMixinIsSkippedWithTheVanillaLayout() {
        assertFalse(applies("core.BlockPosMixin"));
    }

    @Test
    void worldgenLoopsApplyWithoutC2me() {
        assertTrue(applies("core.worldgen.SequenceRuleMixin"));
    }

    @Test
    void distantHorizonsWrappersSwapOnNeoForgeAndGoWithTheCubicApi() throws ReflectiveOperationException {
        // Before stockDistantHorizons() runs, the NeoForge wrapper is refused.
        assertFalse(applies("compat.distanthorizons.ChunkWrapperNeoForgeMixin"));
        stockDistantHorizons();
        assertFalse(applies("compat.distanthorizons.ChunkWrapperMixin"));
        assertTrue(applies("compat.distanthorizons.ChunkWrapperNeoForgeMixin"));
    }
}
