// Stand-in for Minecraft's ChunkPyramid, not the real one: one step per target status.
package net.minecraft.world.level.chunk.status;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ChunkPyramid {
    public static final ChunkPyramid GENERATION_PYRAMID = new ChunkPyramid();
    private final Map<ChunkStatus, ChunkStep> steps = new ConcurrentHashMap<>();

    public ChunkStep getStepTo(ChunkStatus status) {
        return steps.computeIfAbsent(status, ChunkStep::new);
    }
}
