/*
 * Fabric server with the ids c2me, distanthorizons and imm_ptl_core and the default packing, which
 * asserts as TALL. applies() asks a new plugin about a short mixin name against a fixed target
 * name, so only the mixin's name and the loaded mods decide; the NeoForge test reuses both
 * helpers. Tests set DhCubicSupport's static available field by reflection: false before wrapper
 * checks, null before the band checks.
 */
package dev.galvimex.bettercubicchunks.mixin;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** On Fabric with C2ME, Distant Horizons and Immersive Portals (by its core id), default TALL packing. */
class BccMixinPluginTest {
    static final String MIXIN = "dev.galvimex.bettercubicchunks.mixin.";
    @TempDir
    static Path game;

    @BeforeAll
    static void startFabric() {
        FabricLoaderImpl.launch(game, EnvType.SERVER, Set.of("c2me", "distanthorizons", "imm_ptl_core"));
    }

    /** The stand-in DH ships the cubic API; stock DH has none, which DhCubicSupport caches. */
    static void stockDistantHorizons() throws ReflectiveOperationException {
        java.lang.reflect.Field available = dev.galvimex.bettercubicchunks.compat.dh.DhCubicSupport.class.getDeclaredField("available");
        available.setAccessible(true);
        available.set(null, false);
    }

    static boolean applies(String mixin) {
        // The target name is fixed; only the mixin name varies between cases.
        return new BccMixinPlugin().shouldApplyMixin("net.minecraft.Target", MIXIN + mixin);
    }

    @Test
    void blockPosMixinAppliesWithARepackedLayout() {
        assertTrue(applies("core.BlockPosMixin"));
    }

    @Test
    void worldgenLoopsAreLeftToC2me() {
        // With c2me loaded, these two worldgen mixins are refused while another in the same
        // package still applies, so the rule goes by mixin name, not by package.
        assertFalse(applies("core.worldgen.SequenceRuleMixin"));
        assertFalse(applies("core.worldgen.NoiseChunkStepsMixin"));
        assertTrue(applies("core.worldgen.OtherMixin"));
    }

    @Test
    void compatMixinsFollowTheirModOrAnAlias() {
        // The immersive_portals package is allowed through the imm_ptl_core id; journeymap is
        // refused because it is not loaded here.
        assertTrue(applies("compat.immersive_portals.ImmPtlColumnMixin"));
        assertFalse(applies("compat.journeymap.MapRendererMixin"));
    }

    @Test
    void distantHorizonsSharedWrappersApplyOffNeoForge() throws ReflectiveOperationException {
        stockDistantHorizons();
        assertTrue(applies("compat.distanthorizons.ChunkWrapperMixin"));
        assertFalse(applies("compat.distanthorizons.ChunkWrapperNeoForgeMixin"));
        assertTrue(applies("compat.distanthorizons.SharedApiMixin"));
    }

    @Test
    void distantHorizonsWithItsCubicApiGetsNoBandMixins() throws ReflectiveOperationException {
        java.lang.reflect.Field available = dev.galvimex.bettercubicchunks.compat.dh.DhCubicSupport.class.getDeclaredField("available");
        available.setAccessible(true);
        // Null clears the cached answer, so availability is checked again; with the cubic API
        // found, both band mixins are refused.
        available.set(null, null);
        assertFalse(applies("compat.distanthorizons.ServerLevelWrapperMixin"));
        assertFalse(applies("compat.distanthorizons.AbstractDhServerLevelMixin"));
    }
}
