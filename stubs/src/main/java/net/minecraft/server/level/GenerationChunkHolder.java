// Stand-in for Minecraft's GenerationChunkHolder, not the real one: holds a column's latest chunk and a generation pin count.
package net.minecraft.server.level;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.level.chunk.ChunkAccess;

public abstract class GenerationChunkHolder {
    private final ChunkAccess chunk;
    private final AtomicInteger generationRefCount = new AtomicInteger();

    protected GenerationChunkHolder(ChunkAccess chunk) {
        this.chunk = chunk;
    }

    public ChunkAccess getLatestChunk() {
        return chunk;
    }

    public void increaseGenerationRefCount() {
        generationRefCount.incrementAndGet();
    }

    public void decreaseGenerationRefCount() {
        generationRefCount.decrementAndGet();
    }

    public int getGenerationRefCount() {
        return generationRefCount.get();
    }
}
