// Stand-in for Minecraft's ThreadedLevelLightEngine, not the real one: the server's light engine; its tasks are done at once.
package net.minecraft.server.level;

import com.mojang.datafixers.util.Pair;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectList;

import java.util.concurrent.CompletableFuture;

import net.minecraft.util.thread.ProcessorHandle;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ThreadedLevelLightEngine extends LevelLightEngine {
    private final ChunkMap chunkMap;
    private final ProcessorHandle<ChunkTaskPriorityQueueSorter.Message<Runnable>> sorterMailbox;
    private final ObjectList<Pair<TaskType, Runnable>> lightTasks = new ObjectArrayList<>();
    private final int taskPerBatch = 1000;

    public ThreadedLevelLightEngine(LevelHeightAccessor level) {
        super(level);
        this.chunkMap = null;
        this.sorterMailbox = message -> message.task.run();
    }

    public ThreadedLevelLightEngine(LightChunkGetter chunkSource, ChunkMap chunkMap, boolean hasSkyLight) {
        super(chunkSource, false, hasSkyLight);
        this.chunkMap = chunkMap;
        this.sorterMailbox = message -> message.task.run();
    }

    /**
     * Already complete here, unlike Minecraft, whose future finishes only after the light tasks
     * queued for that chunk have run.
     */
    public CompletableFuture<?> waitForPendingTasks(int chunkX, int chunkZ) {
        return CompletableFuture.completedFuture(null);
    }

    private void runUpdate() {
        for (Pair<TaskType, Runnable> task : lightTasks) task.getSecond().run();
        lightTasks.clear();
    }

    enum TaskType {
        PRE_UPDATE,
        POST_UPDATE
    }
}
