// Stand-in for Minecraft's ChunkPyramid, not the real one: one step per target status, each with the game's task for it.
package net.minecraft.world.level.chunk.status;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;

public final class ChunkPyramid {
    public static final ChunkPyramid GENERATION_PYRAMID = new ChunkPyramid();
    private static final Map<ChunkStatus, Task> TASKS = Map.of(
            ChunkStatus.STRUCTURE_STARTS, ChunkStatusTasks::generateStructureStarts,
            ChunkStatus.BIOMES, ChunkStatusTasks::generateBiomes,
            ChunkStatus.NOISE, ChunkStatusTasks::generateNoise,
            ChunkStatus.SURFACE, ChunkStatusTasks::generateSurface,
            ChunkStatus.CARVERS, ChunkStatusTasks::generateCarvers,
            ChunkStatus.FEATURES, ChunkStatusTasks::generateFeatures,
            ChunkStatus.SPAWN, ChunkStatusTasks::generateSpawn);
    private final Map<ChunkStatus, ChunkStep> steps = new ConcurrentHashMap<>();

    public ChunkStep getStepTo(ChunkStatus status) {
        return steps.computeIfAbsent(status, ChunkStep::new);
    }

    static Task task(ChunkStatus status) {
        // Statuses with no task here, among them structure references, light and full, hand the
        // chunk back unchanged; the game gives each status real work.
        return TASKS.getOrDefault(status, (context, step, cache, chunk) -> CompletableFuture.completedFuture(chunk));
    }

    @FunctionalInterface
    interface Task {
        CompletableFuture<ChunkAccess> doWork(WorldGenContext context, ChunkStep step, StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk);
    }
}
