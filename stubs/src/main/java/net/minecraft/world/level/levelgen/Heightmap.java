// Stand-in for Minecraft's Heightmap, not the real one: per-column first free Y above the blocks a type counts.
package net.minecraft.world.level.levelgen;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class Heightmap {
    private final Types type;
    private final int minY;
    private final long[] data = new long[256];
    private final Predicate<BlockState> isOpaque;
    private final ChunkAccess chunk;

    public Heightmap(ChunkAccess chunk, Types type) {
        this.type = type;
        this.isOpaque = type.isOpaque();
        this.chunk = chunk;
        this.minY = chunk.getMinBuildHeight();
    }

    public static void primeHeightmaps(ChunkAccess chunk, Set<Types> types) {
        for (Types type : types) {
            Heightmap heightmap = chunk.getOrCreateHeightmapUnprimed(type);
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    heightmap.setHeight(x, z, chunk.getMinBuildHeight());
                    scan:
                    for (int i = chunk.getSectionsCount() - 1; i >= 0; i--) {
                        if (chunk.getSection(i).hasOnlyAir()) continue;
                        int base = (chunk.getMinSection() + i) << 4;
                        for (int y = 15; y >= 0; y--) {
                            if (type.isOpaque().test(chunk.getSection(i).getBlockState(x, y, z))) {
                                heightmap.setHeight(x, z, base + y + 1);
                                break scan;
                            }
                        }
                    }
                }
            }
        }
    }

    private void setHeight(int x, int z, int height) {
        data[x + z * 16] = height - minY;
    }

    public boolean update(int x, int y, int z, BlockState state) {
        int i = x + z * 16;
        // Only ever raises a column; unlike the game, removing the top counted block does not
        // rescan downward to lower the height.
        if (y - minY + 1 <= data[i] || !isOpaque.test(state)) return false;
        data[i] = y - minY + 1;
        return true;
    }

    public int getFirstAvailable(int x, int z) {
        return (int) data[x + z * 16] + minY;
    }

    public void setRawData(ChunkAccess chunk, Types type, long[] rawData) {
        System.arraycopy(rawData, 0, data, 0, Math.min(rawData.length, data.length));
    }

    /**
     * Holds one unpacked value per column, not the game's bit-packed layout, and hands out the
     * array itself.
     */
    public long[] getRawData() {
        return data;
    }

    public enum Types {
        WORLD_SURFACE_WG(state -> !state.isAir()),
        WORLD_SURFACE(state -> !state.isAir()),
        OCEAN_FLOOR_WG(state -> !state.isAir() && state.getFluidState().isEmpty()),
        OCEAN_FLOOR(state -> !state.isAir() && state.getFluidState().isEmpty()),
        /**
         * Counts any non-air block, while the game counts only blocks that block motion or hold
         * fluid.
         */
        MOTION_BLOCKING(state -> !state.isAir()),
        MOTION_BLOCKING_NO_LEAVES(state -> !state.isAir() && !(state.getBlock() instanceof LeavesBlock));

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) {
            this.isOpaque = isOpaque;
        }

        public Predicate<BlockState> isOpaque() {
            return isOpaque;
        }

        public String getSerializationKey() {
            return name();
        }

        public boolean sendToClient() {
            return this == WORLD_SURFACE || this == MOTION_BLOCKING || this == MOTION_BLOCKING_NO_LEAVES;
        }
    }
}
