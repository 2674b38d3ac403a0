package dev.galvimex.bettercubicchunks.worldgen;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.config.BccConfig;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;

import org.jetbrains.annotations.Nullable;

/**
 * An aquifer that answers plain air, without asking the wrapped aquifer, for
 * open points lying far enough above both the band's global bound and the
 * preliminary surface bounds of the nearby aquifer cells. Every other point
 * is passed on to the wrapped aquifer.
 *
 * <p>With debug logging on, every 256th air answer is checked against the
 * wrapped aquifer and any disagreement is logged.
 */
public final class BandAquifer implements Aquifer {
    /** Marks a bound that has not been computed yet. */
    private static final int NO_BOUND = Integer.MIN_VALUE;

    /** Aquifer cells are 16 wide by 12 tall. */
    private static final int CELL_WIDTH = 16;
    /**
     * Cells hold their barrier centre in the first 10 x 9 x 10 blocks; see cellBound.
     */
    private static final int CELL_HEIGHT = 12;

    /** How far above a bound a point must lie to be answered with air. */
    private static final int PRESSURE_REACH = 6;

    private final Aquifer delegate;
    private final NoiseChunk noiseChunk;
    private final PositionalRandomFactory randomFactory;
    private final int globalMax;
    private final int minGridX;
    private final int minGridY;
    private final int minGridZ;
    private final int gridSizeX;
    private final int gridSizeZ;

    /** Packed grid position → the cell's barrier centre, computed on demand. */
    private final long[] centres;
    /** Packed grid position → the bound of that cell. */
    private final int[] cellBounds;
    /** Packed grid position → the maximum bound of the cells around it. */
    private final int[] tripleBounds;

    /**
     * Whether the last computeSubstance call answered air itself. In that case the delegate holds
     * no fluid-update answer for that point.
     */
    private boolean answeredAir;
    private final boolean verify;
    private int verifyCounter;

    /**
     * Example: chunk 0 spans blocks 0..15, giving grid x -1..1 (size 3). minY -64 with height 384
     * gives grid y -7..27 (size 35). That is 3 * 35 * 3 = 315 cells.
     */
    public BandAquifer(final Aquifer delegate, final NoiseChunk noiseChunk, final ChunkPos chunkPos,
            final PositionalRandomFactory randomFactory, final int minY, final int height, final int globalMax) {
        this.delegate = delegate;
        this.noiseChunk = noiseChunk;
        this.randomFactory = randomFactory;
        this.globalMax = globalMax;

        // the grid covers the chunk with one extra cell on every side
        this.minGridX = Math.floorDiv(chunkPos.getMinBlockX(), CELL_WIDTH) - 1;
        final int maxGridX = Math.floorDiv(chunkPos.getMaxBlockX(), CELL_WIDTH) + 1;
        this.gridSizeX = maxGridX - this.minGridX + 1;

        this.minGridY = Math.floorDiv(minY, CELL_HEIGHT) - 1;
        final int maxGridY = Math.floorDiv(minY + height, CELL_HEIGHT) + 1;
        final int gridSizeY = maxGridY - this.minGridY + 1;

        this.minGridZ = Math.floorDiv(chunkPos.getMinBlockZ(), CELL_WIDTH) - 1;
        final int maxGridZ = Math.floorDiv(chunkPos.getMaxBlockZ(), CELL_WIDTH) + 1;
        this.gridSizeZ = maxGridZ - this.minGridZ + 1;

        final int size = this.gridSizeX * gridSizeY * this.gridSizeZ;
        this.centres = new long[size];
        // Long.MAX_VALUE marks a centre not drawn yet, and NO_BOUND a bound not computed yet. All
        // three arrays are filled lazily.
        Arrays.fill(this.centres, Long.MAX_VALUE);
        this.cellBounds = new int[size];
        Arrays.fill(this.cellBounds, NO_BOUND);
        this.tripleBounds = new int[size];
        Arrays.fill(this.tripleBounds, NO_BOUND);

        this.verify = BccConfig.get().debugLogging();
    }

    @Override
    public @Nullable BlockState computeSubstance(final DensityFunction.FunctionContext context,
            final double substance) {
        final int y = context.blockY();

        // only open points clear of every bound around them are answered here
        if (substance <= 0.0 && y - PRESSURE_REACH >= this.globalMax) {
            final int bound = tripleBound(context.blockX(), y, context.blockZ());
            if (y - PRESSURE_REACH >= bound) {
                // The counter only advances when verification is on, and only on air answers, so
                // the 256th, 512th and so on air answers get checked.
                if (this.verify && (++this.verifyCounter & 0xFF) == 0) {
                    final BlockState reference = this.delegate.computeSubstance(context, substance);
                    if (reference == null || !reference.isAir()) {
                        BetterCubicChunks.LOGGER.warn(
                                "Aquifer shortcut answered air at [{}, {}, {}] where vanilla says {} (bound {}, global {})",
                                context.blockX(), y, context.blockZ(), reference, bound, this.globalMax);
                    }
                }

                // Set even after a verifying delegate call, so no fluid update is scheduled for a
                // point answered with air.
                this.answeredAir = true;
                return Blocks.AIR.defaultBlockState();
            }
        }

        // Cleared so that shouldScheduleFluidUpdate passes on the delegate's answer for this
        // point.
        this.answeredAir = false;
        return this.delegate.computeSubstance(context, substance);
    }

    @Override
    public boolean shouldScheduleFluidUpdate() {
        // the delegate's answer belongs to the last point it was asked about
        return !this.answeredAir && this.delegate.shouldScheduleFluidUpdate();
    }

    /** The maximum cell bound of the cells around a point. */
    private int tripleBound(final int blockX, final int blockY, final int blockZ) {
        // Example: block (20, 11, 20) gives corner (0, 1, 0). Its cells are x 0..1, y 0..2 and z
        // 0..1. Points sharing a corner share the cached result.
        final int gridX = Math.floorDiv(blockX - 5, CELL_WIDTH);
        final int gridY = Math.floorDiv(blockY + 1, CELL_HEIGHT);
        final int gridZ = Math.floorDiv(blockZ - 5, CELL_WIDTH);

        final int tripleIndex = index(gridX, gridY, gridZ);
        if (this.tripleBounds[tripleIndex] != NO_BOUND) {
            return this.tripleBounds[tripleIndex];
        }

        // 2 x 3 x 2 = 12 cells. Starting at globalMax keeps the result at or above the global
        // bound.
        int gridMax = this.globalMax;
        for (int x = 0; x <= 1; ++x) {
            for (int y = -1; y <= 1; ++y) {
                for (int z = 0; z <= 1; ++z) {
                    gridMax = Math.max(gridMax, this.cellBound(gridX + x, gridY + y, gridZ + z));
                }
            }
        }

        this.tripleBounds[tripleIndex] = gridMax;
        return gridMax;
    }

    /** The bound of one aquifer cell, from its barrier centre and the surface there. */
    private int cellBound(final int gridX, final int gridY, final int gridZ) {
        final int index = index(gridX, gridY, gridZ);
        if (this.cellBounds[index] != NO_BOUND) {
            return this.cellBounds[index];
        }

        long centre = this.centres[index];
        if (centre == Long.MAX_VALUE) {
            // the cell's barrier centre, drawn from the random factory in x, y, z order
            final RandomSource random = this.randomFactory.at(gridX, gridY, gridZ);
            // Offsets are nextInt(10), nextInt(9), nextInt(10), so x 0..9, y 0..8 and z 0..9 into
            // the cell. Changing the draw order or the bounds moves every centre.
            centre = BlockPos.asLong(
                    gridX * CELL_WIDTH + random.nextInt(CELL_WIDTH - 6),
                    gridY * CELL_HEIGHT + random.nextInt(CELL_HEIGHT - 3),
                    gridZ * CELL_WIDTH + random.nextInt(CELL_WIDTH - 6));
            this.centres[index] = centre;
        }

        final int centreY = BlockPos.getY(centre);
        final int surface = this.noiseChunk.preliminarySurfaceLevel(
                BlockPos.getX(centre), BlockPos.getZ(centre));
        final int surfaceTop = surface + 8;

        int bound;
        // The test is centreY > surface + 20. With surface 64, centre y 85 gives globalMax, while
        // centre y 84 gives max(globalMax, 64).
        if (centreY - CELL_HEIGHT > surfaceTop) {
            // the centre lies well above the surface
            bound = this.globalMax;
        } else {
            bound = Math.max(this.globalMax, surface);
        }

        this.cellBounds[index] = bound;
        return bound;
    }

    /**
     * x varies fastest, then z, then y. Grid coordinates must lie in the constructor's ranges, or
     * the index leaves the arrays or lands on another cell.
     */
    private int index(final int gridX, final int gridY, final int gridZ) {
        return ((gridY - this.minGridY) * this.gridSizeZ + (gridZ - this.minGridZ)) * this.gridSizeX
                + (gridX - this.minGridX);
    }
}
