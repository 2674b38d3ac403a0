/*
 * With Distant Horizons' cubic API present, loading a level into DH gives cubic-tagged levels a
 * BccCubicDhWorldGenerator and others no generator. The first test runs one cubic LOD generation
 * on a two-thread pool and compares the filled section with the level's terrain. The second feeds
 * cube changes through DhHooks.onCubeChanged and ticks the level, checking that a piece of cubes
 * is passed to DH for regeneration exactly once, after 40 quiet ticks.
 */
package dev.galvimex.bettercubicchunks.compat.dh;

import static dev.galvimex.bettercubicchunks.compat.dh.DhBandModeTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiDistantGeneratorMode;
import com.seibel.distanthorizons.api.methods.cubic.DhApiCubic;
import com.seibel.distanthorizons.common.wrappers.world.ServerLevelWrapper;

import dev.galvimex.bettercubicchunks.InGame;
import dev.galvimex.bettercubicchunks.compat.dh.DhBandModeTest.Source;
import dev.galvimex.bettercubicchunks.compat.dh.cubic.BccCubicDhWorldGenerator;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Distant Horizons with its cubic API (the stand-in has it): cubic LODs. */
@ExtendWith(InGame.class)
@InGame.Mods({"distanthorizons"})
class DhCubicModeTest {
    @Test
    void aLoadedCubicLevelGetsTheCubicGeneratorWhichFillsASectionFromTheCubeWorldTerrain() throws Exception {
        start();
        ServerLevel level = level("lod", true, -256, 512), flat = level("flat", false, -256, 512);
        // The non-cubic level gets no generator from DH loading.
        assertNull(loadInDh(flat));
        assertTrue(DhApiCubic.cubicLevelPredicate.test(level));
        assertFalse(DhApiCubic.cubicLevelPredicate.test(flat));
        Source source = new Source();
        ExecutorService pool = Executors.newFixedThreadPool(2);
        Source[] got = new Source[1];
        ((BccCubicDhWorldGenerator) loadInDh(level)).generateCubicLod(0, 0, 128, 64, 0, 2, 0, (byte) 0, source,
                EDhApiDistantGeneratorMode.FEATURES, pool, s -> got[0] = (Source) s).get(60, TimeUnit.SECONDS);
        pool.shutdown();
        assertSame(source, got[0]);
        int ground = matchesTerrain(level, source, 128, 192, s -> s.is(BlockTags.LEAVES));
        // The count must lie strictly between 0 and 16 * 16 * 64 = 16384, so the section holds
        // some terrain but is not full of it.
        assertTrue(ground > 0 && ground < 16 * 16 * 64, "the surface lies in the section: " + ground);
    }

    @Test
    void aChangedCubeGoesToDhOnceItsPieceHasBeenQuietFor40Ticks() throws Exception {
        start();
        ServerLevel level = level("handoff", true, -256, 512);
        DhApiCubic.regenerations.clear();
        // A change to cube (3, 5, -2) at tick 0.
        DhHooks.onCubeChanged(level, 3, 5, -2);
        for (int tick = 1; tick <= 60; tick++) {
            level.tickTime();
            // A second change at tick 20 lands in the same piece and restarts the quiet count, so
            // the hand-off comes at 20 + 40 = tick 60 and not before.
            if (tick == 20) DhHooks.onCubeChanged(level, 3, 6, -2);
            DhHooks.tick(level);
            assertEquals(tick < 60 ? 0 : 1, DhApiCubic.regenerations.size(), "tick " + tick);
        }
        // cubes 4..7 of column (3, -2) make one piece
        assertSame(ServerLevelWrapper.getWrapper(level), DhApiCubic.regenerations.get(0).levelWrapper());
        // Cube X 3 gives blocks 48..63, cube Z -2 gives -32..-17, and cubes 4..7 give Y 64..127.
        assertArrayEquals(new int[] {48, -32, 63, -17, 64, 127}, DhApiCubic.regenerations.get(0).args());
        // Sixty more ticks with no change bring no second regeneration.
        for (int tick = 0; tick < 60; tick++, level.tickTime()) DhHooks.tick(level);
        assertEquals(1, DhApiCubic.regenerations.size());
    }
}
