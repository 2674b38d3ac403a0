// Stand-in for Sodium's ChunkTrackerHolder, not the real one: one chunk tracker per client level.
package net.caffeinemc.mods.sodium.client.render.chunk.map;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.multiplayer.ClientLevel;

public interface ChunkTrackerHolder {
    Map<ClientLevel, ChunkTracker> TRACKERS = new WeakHashMap<>();

    static ChunkTracker get(ClientLevel level) {
        synchronized (TRACKERS) {
            return TRACKERS.computeIfAbsent(level, l -> new ChunkTracker());
        }
    }
}
