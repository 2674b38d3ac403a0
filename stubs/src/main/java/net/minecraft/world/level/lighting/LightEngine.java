// Stand-in for Minecraft's LightEngine, not the real one: one light layer's engine; queues nodes and hands them to the layer's hooks, no propagation of its own.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LightChunkGetter;

public abstract class LightEngine<M extends DataLayerStorageMap<M>, S extends LayerLightSectionStorage<M>> {
    protected final LightChunkGetter chunkSource;
    protected final S storage;
    private final LongOpenHashSet blockNodesToCheck = new LongOpenHashSet();
    private final LongArrayFIFOQueue decreaseQueue = new LongArrayFIFOQueue();
    private final LongArrayFIFOQueue increaseQueue = new LongArrayFIFOQueue();

    protected LightEngine(LightChunkGetter chunkSource, S storage) {
        this.chunkSource = chunkSource;
        this.storage = storage;
    }

    /**
     * Any two distinct states count as different here, while Minecraft compares only their
     * light-relevant properties such as light blocking, emission and occlusion shapes.
     */
    public static boolean hasDifferentLightProperties(BlockGetter level, BlockPos pos, BlockState oldState, BlockState newState) {
        return oldState != newState;
    }

    /**
     * A chunk that is not loaded gives air here, where Minecraft gives bedrock.
     */
    protected BlockState getState(BlockPos pos) {
        BlockGetter chunk = chunkSource.getChunkForLighting(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    /**
     * Never occludes here, unlike Minecraft, which tests the occlusion shapes of both faces.
     */
    protected boolean shapeOccludes(long fromPos, BlockState fromState, long toPos, BlockState toState, Direction direction) {
        return false;
    }

    public void checkBlock(BlockPos pos) {
        blockNodesToCheck.add(pos.asLong());
    }

    /**
     * Unlike Minecraft, this ends without swapping the storage's section maps, so the visible
     * section data is not refreshed.
     */
    public int runLightUpdates() {
        LongIterator nodes = blockNodesToCheck.iterator();
        while (nodes.hasNext()) checkNode(nodes.nextLong());
        blockNodesToCheck.clear();
        int count = 0;
        while (!decreaseQueue.isEmpty()) {
            long pos = decreaseQueue.dequeueLong();
            propagateDecrease(pos, decreaseQueue.dequeueLong());
            count++;
        }
        while (!increaseQueue.isEmpty()) {
            long pos = increaseQueue.dequeueLong();
            long entry = increaseQueue.dequeueLong();
            propagateIncrease(pos, entry, QueueEntry.getFromLevel(entry));
            count++;
        }
        return count;
    }

    protected void enqueueDecrease(long levelPos, long entry) {
        decreaseQueue.enqueue(levelPos);
        decreaseQueue.enqueue(entry);
    }

    protected void enqueueIncrease(long levelPos, long entry) {
        increaseQueue.enqueue(levelPos);
        increaseQueue.enqueue(entry);
    }

    protected abstract void checkNode(long levelPos);

    protected abstract void propagateIncrease(long levelPos, long entry, int level);

    protected abstract void propagateDecrease(long levelPos, long entry);

    public static class QueueEntry {
        private static final long DIRECTIONS = 0x3FL << 4;
        private static final long FROM_EMPTY_SHAPE = 1L << 10;

        public static long decreaseAllDirections(int level) {
            return level & 15 | DIRECTIONS;
        }

        public static long decreaseSkipOneDirection(int level, Direction direction) {
            return (level & 15 | DIRECTIONS) & ~(1L << 4 + direction.ordinal());
        }

        public static long increaseSkipOneDirection(int level, boolean fromEmptyShape, Direction direction) {
            return decreaseSkipOneDirection(level, direction) | (fromEmptyShape ? FROM_EMPTY_SHAPE : 0L);
        }

        public static long increaseSkySourceInDirections(boolean down, boolean north, boolean south, boolean west, boolean east) {
            long entry = 15 | FROM_EMPTY_SHAPE;
            if (down) entry |= 1L << 4 + Direction.DOWN.ordinal();
            if (north) entry |= 1L << 4 + Direction.NORTH.ordinal();
            if (south) entry |= 1L << 4 + Direction.SOUTH.ordinal();
            if (west) entry |= 1L << 4 + Direction.WEST.ordinal();
            if (east) entry |= 1L << 4 + Direction.EAST.ordinal();
            return entry;
        }

        public static int getFromLevel(long entry) {
            return (int) (entry & 15);
        }
    }
}
