// Stand-in for Minecraft's CarvingMask, not the real one: which blocks of a chunk a carver touched.
package net.minecraft.world.level.chunk;

import java.util.BitSet;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

public class CarvingMask {
    private final int minY;
    private final BitSet mask;
    private Mask additionalMask = (x, y, z) -> false;

    public CarvingMask(int height, int minY) {
        this.minY = minY;
        // A negative height yields an empty mask here; Minecraft passes it to BitSet, which
        // throws.
        this.mask = new BitSet(256 * Math.max(0, height));
    }

    public CarvingMask(long[] data, int minY) {
        this.minY = minY;
        this.mask = BitSet.valueOf(data);
    }

    public void setAdditionalMask(Mask additionalMask) {
        this.additionalMask = additionalMask;
    }

    private int index(int x, int y, int z) {
        return x & 15 | (z & 15) << 4 | (y - minY) << 8;
    }

    public void set(int x, int y, int z) {
        mask.set(index(x, y, z));
    }

    public boolean get(int x, int y, int z) {
        return additionalMask.test(x, y, z) || mask.get(index(x, y, z));
    }

    public Stream<BlockPos> stream(ChunkPos chunkPos) {
        return mask.stream().mapToObj(i -> new BlockPos(chunkPos.getMinBlockX() + (i & 15), (i >> 8) + minY,
                chunkPos.getMinBlockZ() + (i >> 4 & 15)));
    }

    public long[] toArray() {
        return mask.toLongArray();
    }

    public interface Mask {
        boolean test(int x, int y, int z);
    }
}
