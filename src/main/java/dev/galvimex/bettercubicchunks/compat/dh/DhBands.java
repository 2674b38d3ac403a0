package dev.galvimex.bettercubicchunks.compat.dh;

import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

import dev.galvimex.bettercubicchunks.config.BccConfig;

import net.minecraft.util.Mth;
import net.minecraft.world.level.LevelHeightAccessor;

import org.jetbrains.annotations.Nullable;

/**
 * Maps the world height onto Distant-Horizons levels ("bands"), since a tall
 * world does not fit into a single DH level.
 *
 * <p>The height range is split at <em>fixed absolute world Y borders</em> into
 * {@code layout.height} blocks — an altitude always maps to the same band.
 * Worlds that fit into a single band keep their real borders.</p>
 */
public final class DhBands {

    /** Upper bound for the configured band height. */
    public static final int MAX_HEIGHT = 4080;

    /**
     * Hysteresis in blocks: a player is only moved up/down into a band at least
     * this far inside it — prevents band flapping when hovering around a border.
     */
    public static final int SWITCH_MARGIN = 48;

    /** Vertical layout of the bands: a grid of {@code height} blocks anchored at {@code anchorY}. */
    public record Layout(int anchorY, int height) {

        public int indexOf(int y) {
            // floorDiv rounds toward negative infinity, so blocks below the anchor get negative
            // bands. With anchor 0 and height 992, Y -1 gives band -1, not 0.
            return Math.floorDiv(y - anchorY, height);
        }

        /** Band border without clamping to the world. */
        public int unclampedMinY(int band) {
            return anchorY + band * height;
        }
    }

    /**
     * The layout as requested in the config (band height and anchor, both
     * section-aligned) — except for worlds that already fit into one band:
     * those get a single band with the real world borders.
     */
    public static Layout layout(LevelHeightAccessor level) {
        BccConfig.Compat compat = BccConfig.get().compat();
        // Clamped to 256..4080 and rounded down to a multiple of 16: a configured 1000 gives 992,
        // and 100 gives 256. The anchor's & -16 also rounds negatives down, so -70 gives -80.
        int lodHeight = Math.min(MAX_HEIGHT, Math.max(256, compat.distantHorizonsLodHeight())) & -16;
        // Anchor independent of the actual min build height.
        int lodMinY = compat.distantHorizonsLodMinY() & -16;
        // A world at most one band tall, e.g. 384 blocks from Y -64, becomes Layout(-64, 384).
        // Every block then maps to band 0 and the configured anchor is ignored.
        if (level.getHeight() <= lodHeight) {
            return new Layout(level.getMinBuildHeight(), level.getHeight());
        }
        return new Layout(lodMinY, lodHeight);
    }

    public static int lowestBand(LevelHeightAccessor level) {
        return layout(level).indexOf(level.getMinBuildHeight());
    }

    public static int highestBand(LevelHeightAccessor level) {
        return layout(level).indexOf(level.getMaxBuildHeight() - 1);
    }

    /** Band index of an altitude, clamped to the bands of the level. */
    public static int bandOf(LevelHeightAccessor level, int y) {
        // Clamping keeps altitudes outside the build range, such as a player far below the world,
        // in the lowest or highest band.
        return Mth.clamp(layout(level).indexOf(y), lowestBand(level), highestBand(level));
    }

    /**
     * This floors, so Y -0.5 counts as block -1.
     */
    public static int bandOf(LevelHeightAccessor level, double y) {
        return bandOf(level, Mth.floor(y));
    }

    /**
     * Target band including hysteresis: a switch only happens once the
     * altitude is at least {@link #SWITCH_MARGIN} blocks inside the target band.
     */
    public static int bandWithHysteresis(LevelHeightAccessor level, int previous, int y) {
        int target = bandOf(level, y);
        if (target == previous) return previous;
        // Example with anchor 0 and height 992: from band 0, Y 1000 stays in band 0 until Y
        // reaches 1040. Coming back from band 1, Y 980 stays in band 1 until it drops below 944. A
        // jump across several bands checks only the target band's margin.
        if (target > previous && y < minY(level, target) + SWITCH_MARGIN) return previous;
        if (target < previous && y >= maxYExclusive(level, target) - SWITCH_MARGIN) return previous;
        return target;
    }

    /** Lowest block of a band, clamped to the level. */
    public static int minY(LevelHeightAccessor level, int band) {
        Layout layout = layout(level);
        int min = layout.unclampedMinY(band);
        // The upper clamp keeps at least 16 blocks above the lowest block, and bands outside the
        // world collapse onto its edges.
        return Mth.clamp(min, level.getMinBuildHeight(), level.getMaxBuildHeight() - 16);
    }

    /** Exclusive top block of a band, clamped to the level. */
    public static int maxYExclusive(LevelHeightAccessor level, int band) {
        Layout layout = layout(level);
        int max = layout.unclampedMinY(band) + layout.height();
        return Mth.clamp(max, level.getMinBuildHeight() + 16, level.getMaxBuildHeight());
    }

    public static int height(LevelHeightAccessor level, int band) {
        return maxYExclusive(level, band) - minY(level, band);
    }

    public static int clampY(LevelHeightAccessor level, int band, int y) {
        return Math.max(minY(level, band), Math.min(maxYExclusive(level, band), y));
    }

    /**
     * These one-argument forms all refer to band 0.
     */
    public static int minY(LevelHeightAccessor level) {
        return minY(level, 0);
    }

    public static int maxYExclusive(LevelHeightAccessor level) {
        return maxYExclusive(level, 0);
    }

    public static int height(LevelHeightAccessor level) {
        return height(level, 0);
    }

    public static int clampY(LevelHeightAccessor level, int y) {
        return clampY(level, 0, y);
    }

    /** Band of a DH wrapper: {@link IBccDhBandLevel} carries its index — everything else is band 0. */
    public static int bandOf(@Nullable ILevelWrapper wrapper) {
        // Both null and plain wrappers count as band 0.
        return wrapper instanceof IBccDhBandLevel band ? band.bcc$band() : 0;
    }

    /** Identifier suffix per band — band 0 keeps the plain identifier. */
    public static String identifierSuffix(int band) {
        if (band == 0) return "";
        // The "m" keeps negative bands apart from positive ones: band -3 gives "_bccbandm3" and
        // band 3 gives "_bccband3".
        return band < 0 ? "_bccbandm" + (-band) : "_bccband" + band;
    }
}
