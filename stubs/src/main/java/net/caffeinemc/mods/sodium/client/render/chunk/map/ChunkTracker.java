// Stand-in for Sodium's ChunkTracker, not the real one: keeps the chunks reported to it as ready.
package net.caffeinemc.mods.sodium.client.render.chunk.map;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.world.level.ChunkPos;

public class ChunkTracker {
    private final LongSet readyChunks = new LongOpenHashSet();

    public void onChunkStatusAdded(int x, int z, int flags) {
        readyChunks.add(ChunkPos.asLong(x, z));
    }

    public LongSet getReadyChunks() {
        return readyChunks;
    }
}
