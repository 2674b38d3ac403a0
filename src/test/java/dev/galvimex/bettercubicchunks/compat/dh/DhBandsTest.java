/*
 * Checks the band arithmetic of DhBands: how a level's height is split into Y bands, how the outer
 * bands are clamped to the level, the switch margin between neighbouring bands, and the identifier
 * suffix each band gets. Fabric is launched into a temporary game directory once, before any test
 * runs.
 */
package dev.galvimex.bettercubicchunks.compat.dh;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.world.level.LevelHeightAccessor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DhBandsTest {
    @TempDir
    static Path game;

    /**
     * Spans Y -8192 up to 8192 exclusive, tall enough to hold several bands.
     */
    private static final LevelHeightAccessor TALL = LevelHeightAccessor.create(-8192, 16384);

    @BeforeAll
    static void startFabric() {
        FabricLoaderImpl.launch(game, EnvType.SERVER, Set.of());
    }

    @Test
    void bandsFollowTheConfiguredGridWithClampingHysteresisAndSuffixes() {
        // Band 0 starts at -320 and is 4080 high, so it ends at 3760 exclusive.
        assertEquals(new DhBands.Layout(-320, 4080), DhBands.layout(TALL));
        LevelHeightAccessor small = LevelHeightAccessor.create(-64, 384);
        // A level of vanilla height stays one band covering exactly its own range.
        assertEquals(new DhBands.Layout(-64, 384), DhBands.layout(small));
        // Out-of-range Y on the small level still gives band 0.
        assertEquals(0, DhBands.bandOf(small, 100_000));
        assertEquals(0, DhBands.bandOf(TALL, 3759));
        assertEquals(1, DhBands.bandOf(TALL, 3760));
        // One below band 0's floor of -320 falls into band -1.
        assertEquals(-1, DhBands.bandOf(TALL, -321));
        // Far-off Y values stop at bands -2 and 2 instead of counting on.
        assertEquals(-2, DhBands.bandOf(TALL, -1_000_000));
        assertEquals(2, DhBands.bandOf(TALL, 1_000_000));
        // The outermost bands are clamped to the level's own bottom and top.
        assertEquals(-8192, DhBands.minY(TALL, -2));
        assertEquals(8192, DhBands.maxYExclusive(TALL, 2));
        // Band 0 keeps the viewer until 48 blocks past the 3760 boundary; band 1 keeps them down
        // to 48 below it and lets go at 49.
        assertEquals(0, DhBands.bandWithHysteresis(TALL, 0, 3760 + 47));
        assertEquals(1, DhBands.bandWithHysteresis(TALL, 0, 3760 + 48));
        assertEquals(1, DhBands.bandWithHysteresis(TALL, 1, 3760 - 48));
        assertEquals(0, DhBands.bandWithHysteresis(TALL, 1, 3760 - 49));
        // Band 0 has no suffix, and negative bands carry an "m" before the magnitude.
        assertEquals("", DhBands.identifierSuffix(0));
        assertEquals("_bccbandm3", DhBands.identifierSuffix(-3));
        assertEquals("_bccband3", DhBands.identifierSuffix(3));
    }
}
