package dev.galvimex.bettercubicchunks.worldgen.cube;

import dev.galvimex.bettercubicchunks.cube.CubeFrame;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * The decorator stage of the cube generator: scatters plants and simple trees
 * on the grass surface of each cube of a chunk column.
 *
 * <p>
 * Determinism is per-(cube xyz, world seed). No state is held across the call.
 */
public final class CubeDecorator {

    private CubeDecorator() {}

    private static final BlockState[] PLANTS = {
        Blocks.SHORT_GRASS.defaultBlockState(),
        Blocks.SHORT_GRASS.defaultBlockState(),
        Blocks.SHORT_GRASS.defaultBlockState(),
        Blocks.SHORT_GRASS.defaultBlockState(),
        Blocks.DANDELION.defaultBlockState(),
        Blocks.POPPY.defaultBlockState(),
        Blocks.FERN.defaultBlockState(),
        Blocks.OXEYE_DAISY.defaultBlockState()
    };

    /**
     * Places the flora decoration for every non-sky cube section of the chunk
     * column whose minimum depth is not positive.
     */
    public static void decorate(final WorldGenLevel level, final ChunkAccess chunk,
            final CubeTerrain terrain, final long seed) {
        final LevelHeightAccessor window = chunk.getHeightAccessorForGeneration();
        final int cubeX = chunk.getPos().x;
        final int cubeZ = chunk.getPos().z;
        for (int cubeY = window.getMinSection(); cubeY < window.getMaxSection(); cubeY++) {
            // Only cubes that are not sky and whose minimum depth is zero or less are decorated.
            if (terrain.isSky(cubeX, cubeY, cubeZ) || terrain.minDepth(cubeX, cubeY, cubeZ) > 0) {
                continue;
            }
            decorateCube(level, terrain, seed, cubeX, cubeY, cubeZ);
        }
    }

    private static void decorateCube(final WorldGenLevel level, final CubeTerrain terrain,
            final long seed, final int cubeX, final int cubeY, final int cubeZ) {
        // Cube-local frame keyed at this cube's centre.
        final CubeFrame frame = CubeFrame.of((cubeX << 4) + 8.0, (cubeY << 4) + 8.0, (cubeZ << 4) + 8.0);
        final int x0 = cubeX << 4;
        final int y0 = cubeY << 4;
        final int z0 = cubeZ << 4;
        // Taking the smaller of two opposite corners gives the low edge on each local axis
        // whichever way the frame orients it; the cube then spans 16 local blocks from there.
        final int wMin = Math.min(frame.localBlockY(x0, y0, z0), frame.localBlockY(x0 + 15, y0 + 15, z0 + 15));
        final int uMin = Math.min(frame.localBlockX(x0, y0, z0), frame.localBlockX(x0 + 15, y0 + 15, z0 + 15));
        final int vMin = Math.min(frame.localBlockZ(x0, y0, z0), frame.localBlockZ(x0 + 15, y0 + 15, z0 + 15));
        // Mixing each cube coordinate in with its own multiplier gives each cube its own stream,
        // so one seed and cube always yield the same placements, provided the order of random
        // calls stays unchanged.
        final RandomSource random = RandomSource
                .create(seed ^ (cubeX * 25214903917L) ^ (cubeY * -7046029254386353131L) ^ (cubeZ * -4417276706812531889L));
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        final BlockPos.MutableBlockPos above = new BlockPos.MutableBlockPos();
        final Direction up = frame.toWorld(Direction.UP);
        final boolean trees = terrain.settings().trees();
        // One scratch cell reused for every surface probe.
        final CubeTerrain.Cell cell = new CubeTerrain.Cell();
        for (int u = uMin; u < uMin + 16; u++) {
            for (int v = vMin; v < vMin + 16; v++) {
                if (!terrain.cell(frame, u, v, 1, cell) || cell.hasWater() || cell.base == CubeTerrain.NO_SURFACE) {
                    continue;
                }
                final int top = cell.base + cell.height; // the surface block's w
                // Only a surface whose w falls in this cube's 16-block span is handled here.
                if (top < wMin || top >= wMin + 16) {
                    continue; // the surface lies outside this cube
                }
                pos.set(frame.worldBlockX(u, top, v), frame.worldBlockY(u, top, v), frame.worldBlockZ(u, top, v));
                final BlockState ground = level.getBlockState(pos);
                if (!ground.is(Blocks.GRASS_BLOCK)) {
                    continue;
                }
                above.setWithOffset(pos, up);
                if (!level.getBlockState(above).isAir()) {
                    continue;
                }
                final float roll = random.nextFloat();
                final double woods = cell.forest;
                // Every column that reaches this point draws one float. With forest 1.0, trees
                // take rolls below 0.054 and plants rolls below 0.40, so about 35% of columns get
                // a plant.
                if (trees && cell.tree != null && roll < 0.004 + woods * 0.05) {
                    growTree(level, frame, random, cell.tree, u, top + 1, v);
                } else if (roll < 0.25 + woods * 0.15) {
                    // Half of the PLANTS entries are short grass, so half of plant draws give it.
                    // Flag 2 sends the change to clients without neighbour updates.
                    level.setBlock(above, PLANTS[random.nextInt(PLANTS.length)], 2);
                }
            }
        }
    }

    /**
     * Carves a simple forest tree: a trunk plus a rounded leaf canopy, in the
     * cube-local frame. Leaves only land in air; logs land in air or replace
     * leaves.
     */
    private static void growTree(final WorldGenLevel level, final CubeFrame frame, final RandomSource random,
            final CubeTerrain.Tree tree, final int u, final int w, final int v) {
        // The max(1, ...) keeps the nextInt bound positive if maxTrunk is below minTrunk; trunk is
        // then minTrunk.
        final int trunk = tree.minTrunk() + random.nextInt(Math.max(1, tree.maxTrunk() - tree.minTrunk() + 1));
        // Logs run along the cube-local up direction; leaves are made persistent.
        final BlockState log = tree.log().hasProperty(RotatedPillarBlock.AXIS)
                ? tree.log().setValue(RotatedPillarBlock.AXIS, frame.toWorld(Direction.UP).getAxis()) : tree.log();
        final BlockState leaves = tree.leaves().hasProperty(LeavesBlock.PERSISTENT)
                ? tree.leaves().setValue(LeavesBlock.PERSISTENT, true) : tree.leaves();
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Canopy: two wide layers (radius 2) topped by two narrow ones (radius 1).
        for (int dw = trunk - 3; dw <= trunk; dw++) {
            final int radius = dw >= trunk - 1 ? 1 : 2;
            for (int du = -radius; du <= radius; du++) {
                for (int dv = -radius; dv <= radius; dv++) {
                    final boolean corner = Math.abs(du) == radius && Math.abs(dv) == radius;
                    // Because of short-circuiting, nextInt(3) is drawn only for corners not in the
                    // top layer. Top-layer corners are always dropped, other corners one time in
                    // three.
                    if (corner && (radius == 1 && dw == trunk || random.nextInt(3) == 0)) {
                        continue; // rounded canopy: drop some corner blocks, always those of the top layer
                    }
                    place(level, frame, pos, u + du, w + dw, v + dv, leaves, false);
                }
            }
        }
        // Logs go in after the canopy so they can replace leaves in the two layers the trunk
        // passes through. The top leaf layer sits one block above the last log.
        for (int dw = 0; dw < trunk; dw++) {
            place(level, frame, pos, u, w + dw, v, log, true);
        }
    }

    /**
     * Sets one block at the cube-local {@code (u, w, v)} if the spot is air, or
     * holds leaves and {@code overLeaves} is set.
     */
    private static void place(final WorldGenLevel level, final CubeFrame frame, final BlockPos.MutableBlockPos pos,
            final int u, final int w, final int v, final BlockState state, final boolean overLeaves) {
        pos.set(frame.worldBlockX(u, w, v), frame.worldBlockY(u, w, v), frame.worldBlockZ(u, w, v));
        final BlockState there = level.getBlockState(pos);
        if (there.isAir() || overLeaves && there.getBlock() instanceof LeavesBlock) {
            level.setBlock(pos, state, 2);
        }
    }
}
