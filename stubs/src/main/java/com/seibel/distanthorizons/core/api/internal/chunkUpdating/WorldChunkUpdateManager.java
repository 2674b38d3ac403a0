// Stand-in for Distant Horizons' WorldChunkUpdateManager, not the real one: a settable count of queued chunk updates.
package com.seibel.distanthorizons.core.api.internal.chunkUpdating;

public class WorldChunkUpdateManager {
    public static final WorldChunkUpdateManager INSTANCE = new WorldChunkUpdateManager();

    public volatile int totalQueuedCount;

    public String[] getDebugMenuString() {
        return new String[0];
    }

    public int getTotalQueuedCount() {
        return totalQueuedCount;
    }
}
