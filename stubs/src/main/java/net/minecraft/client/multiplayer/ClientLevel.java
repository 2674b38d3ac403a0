// Stand-in for Minecraft's ClientLevel, not the real one: the client's level, its columns and its queued light updates.
package net.minecraft.client.multiplayer;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    private final Deque<Runnable> lightUpdateQueue = new ArrayDeque<>();

    public ClientLevel(ResourceKey<Level> dimension, DimensionType dimensionType) {
        super(dimension, Holder.direct(dimensionType), true);
    }

    @Override
    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    public LevelLightEngine getLightEngine() {
        return chunkSource.getLightEngine();
    }

    public void queueLightUpdate(Runnable task) {
        lightUpdateQueue.add(task);
    }

    public void pollLightUpdates() {
        Runnable task;
        while ((task = lightUpdateQueue.poll()) != null) task.run();
    }

    public void setSectionDirtyWithNeighbors(int sectionX, int sectionY, int sectionZ) {
    }
}
