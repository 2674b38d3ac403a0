package dev.galvimex.bettercubicchunks.worldgen;

import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Density based column scan that locates the surface of a fixed (x, z) column within a Y window.
 * It samples the base density on its cell grid instead of once per block, so a tall column costs
 * a coarse scan plus a short bisection rather than one sample per block.
 */
public final class PreliminarySurface {
    /** The density threshold at which a sampled cell counts as solid. */
    public static final double THRESHOLD = 0.390625D;

    /** Fallback prescan stride when no usable hint is known. */
    private static final int SCAN_STEP = 64;

    /** Initial step of the hint climb or descent; each further step doubles. */
    private static final int HINT_STEP = 16;

    private final DensityFunction density;
    /** Vertical spacing of the sampled cell grid. */
    private final int cellHeight;

    public PreliminarySurface(DensityFunction density, int cellHeight) {
        this.density = density;
        // A height below 1 would keep the grid steps from advancing, so it is raised to 1.
        this.cellHeight = Math.max(1, cellHeight);
    }

    /** The spacing of this sampler's cell grid, for callers that snap column bounds to it. */
    public int cellHeight() {
        return this.cellHeight;
    }

    /** Whether the base density is solid at a block. */
    public boolean isSolid(int blockX, int blockY, int blockZ) {
        // A density exactly at the threshold counts as non-solid.
        return this.density.compute(new DensityFunction.SinglePointContext(blockX, blockY, blockZ)) > THRESHOLD;
    }

    /**
     * The floor of the first non-solid cell above the column's solid surface within
     * {@code [min, max)}, capped at {@code max}, or {@link Integer#MIN_VALUE} when no solid cell
     * is found. When the column is solid up to the window top, {@code max} is returned.
     * {@code hint}, when strictly inside the window, starts a doubling climb or descent from the
     * grid cell containing it instead of the coarse scan from the top.
     */
    public int find(int blockX, int blockZ, int min, int max, int hint) {
        if (min >= max) {
            return Integer.MIN_VALUE;
        }
        // Each cell floor's cell covers [floor, floor + cellHeight).
        int solid = Integer.MIN_VALUE; // Highest known solid cell floor.
        int air = max; // Lowest known non-solid cell floor above solid.
        if (hint != Integer.MIN_VALUE && hint > min && hint < max) {
            // Start at the grid cell containing the hint.
            int y = max - this.cellHeight;
            // This lands on the lowest grid floor at or above the hint, on the grid that holds max
            // - cellHeight. With max 256, cellHeight 8 and hint 100: y = 248 - 18 * 8 = 104.
            y -= Math.floorDiv(y - hint, this.cellHeight) * this.cellHeight; // same grid phase as the scan
            // A hint in the top cell rounds up to max itself, for example hint 253 gives 256, so y
            // steps back to the top floor 248.
            if (y >= max) {
                y -= this.cellHeight;
            }
            if (this.isSolid(blockX, y, blockZ)) {
                solid = y;
                // Steps of 16, 32, 64 and so on from the last solid floor cross a tall solid run
                // in a few samples.
                int step = HINT_STEP;
                while (true) {
                    int up = solid + step;
                    // Past the window top, the top floor is tested once. When it equals solid,
                    // that floor is already known solid and the column is solid to the top.
                    if (up > max - this.cellHeight) {
                        up = max - this.cellHeight;
                        if (up > solid && !this.isSolid(blockX, up, blockZ)) {
                            air = up;
                            break;
                        }
                        // Solid up to the window top.
                        return max;
                    }
                    if (!this.isSolid(blockX, up, blockZ)) {
                        air = up;
                        break;
                    }
                    solid = up;
                    step *= 2;
                }
            } else {
                air = y;
                int step = HINT_STEP;
                // The doubling descent stops before a step would pass below min.
                while (air - step >= min) {
                    y = air - step;
                    if (this.isSolid(blockX, y, blockZ)) {
                        solid = y;
                        break;
                    }
                    air = y;
                    step *= 2;
                }
                // The last step may have skipped min, so it is tested to still find a surface just
                // above the window floor.
                if (solid == Integer.MIN_VALUE && air > min && this.isSolid(blockX, min, blockZ)) {
                    solid = min; // The window floor itself is tested last.
                }
            }
        } else {
            // Coarse prescan from the top: stop at the first solid sample.
            int step = Math.max(this.cellHeight, SCAN_STEP);
            // air keeps the last non-solid sample above the first solid one. If the top sample is
            // solid, air stays max.
            for (int y = max - this.cellHeight; y >= min; y -= step) {
                if (this.isSolid(blockX, y, blockZ)) {
                    solid = y;
                    break;
                }
                air = y;
            }
        }
        if (solid == Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        // Refine: bisect the [solid, air] gap on cell floors.
        while (air - solid > this.cellHeight) {
            // The midpoint is rounded down to whole cells above solid: solid 64, air 128 and cell
            // 8 give 96. A gap under two cells rounds to solid, and the loop stops.
            int mid = solid + (air - solid) / 2 / this.cellHeight * this.cellHeight;
            if (mid <= solid) {
                break;
            }
            if (this.isSolid(blockX, mid, blockZ)) {
                solid = mid;
            } else {
                air = mid;
            }
        }
        return Math.min(max, air);
    }
}
