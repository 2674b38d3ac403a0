// Stand-in for Minecraft's ChunkStep, not the real one: the step that brings a chunk to one status, running that status's task.
package net.minecraft.world.level.chunk.status;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;

public record ChunkStep(ChunkStatus targetStatus) {
    /** Runs the task of the target status (a status without one hands the chunk back) and marks a proto chunk as at that status. */
    public CompletableFuture<ChunkAccess> apply(WorldGenContext context, StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        if (!chunk.getPersistedStatus().isBefore(targetStatus)) return CompletableFuture.completedFuture(chunk);
        return ChunkPyramid.task(targetStatus).doWork(context, this, cache, chunk).thenApply(done -> {
            if (done instanceof ProtoChunk proto && proto.getPersistedStatus().isBefore(targetStatus)) proto.setPersistedStatus(targetStatus);
            return done;
        });
    }
}
