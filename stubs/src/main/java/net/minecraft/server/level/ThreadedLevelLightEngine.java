// Stand-in for Minecraft's ThreadedLevelLightEngine, not the real one: the server's light engine; its tasks are done at once.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ThreadedLevelLightEngine extends LevelLightEngine {
    public ThreadedLevelLightEngine(LevelHeightAccessor level) {
        super(level);
    }

    public CompletableFuture<?> waitForPendingTasks(int chunkX, int chunkZ) {
        return CompletableFuture.completedFuture(null);
    }
}
