// Stand-in for Sodium's ChunkTracker, not the real one: keeps each column's reported data flags; a column with block and light data is ready, and becoming ready or being dropped queues an event for the frame.
package net.caffeinemc.mods.sodium.client.render.chunk.map;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.function.BiConsumer;

import net.minecraft.world.level.ChunkPos;

public class ChunkTracker {
    public static final int FLAG_HAS_BLOCK_DATA = 1;
    public static final int FLAG_HAS_LIGHT_DATA = 2;
    private static final int FLAG_ALL = FLAG_HAS_BLOCK_DATA | FLAG_HAS_LIGHT_DATA;
    private final Long2IntOpenHashMap flags = new Long2IntOpenHashMap();
    private final LongSet readyChunks = new LongOpenHashSet();
    private final LongSet added = new LongLinkedOpenHashSet();
    private final LongSet removed = new LongLinkedOpenHashSet();

    public void onChunkStatusAdded(int x, int z, int flags) {
        long key = ChunkPos.asLong(x, z);
        if (this.flags.merge(key, flags, (a, b) -> a | b) == FLAG_ALL && readyChunks.add(key) && !removed.remove(key)) added.add(key);
    }

    public void onChunkStatusRemoved(int x, int z, int flags) {
        long key = ChunkPos.asLong(x, z);
        int left = this.flags.get(key) & ~flags;
        if (left == 0) this.flags.remove(key);
        else this.flags.put(key, left);
        if (readyChunks.remove(key) && !added.remove(key)) removed.add(key);
    }

    public LongSet getReadyChunks() {
        return readyChunks;
    }

    /** Hands each column that became ready since the last call to {@code onAdded}, each dropped one to {@code onRemoved}. */
    public void drainEvents(BiConsumer<Integer, Integer> onAdded, BiConsumer<Integer, Integer> onRemoved) {
        for (long key : removed.toLongArray()) onRemoved.accept(ChunkPos.getX(key), ChunkPos.getZ(key));
        for (long key : added.toLongArray()) onAdded.accept(ChunkPos.getX(key), ChunkPos.getZ(key));
        removed.clear();
        added.clear();
    }
}
