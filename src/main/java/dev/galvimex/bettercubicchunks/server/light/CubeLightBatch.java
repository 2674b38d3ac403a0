package dev.galvimex.bettercubicchunks.server.light;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;

import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.ChunkPos;

/**
 * Buffers section status changes and block light checks for a column and applies them to the
 * light engine in one call via {@link #flush}.
 */
public final class CubeLightBatch {

    private final IntList statuses = new IntArrayList();
    private final LongList checks = new LongArrayList();

    public void sectionStatus(int sectionY, boolean empty) {
        statuses.add(ICubicLightEngine.packStatus(sectionY, empty));
    }

    public void check(long packedPos) {
        checks.add(packedPos);
    }

    /** The buffered block positions to be checked. */
    public LongList checks() {
        // Returns the live list, not a copy. Changes made through it are what the next flush
        // sends.
        return checks;
    }

    public boolean isEmpty() {
        return statuses.isEmpty() && checks.isEmpty();
    }

    /**
     * No-op when nothing is buffered, so the engine is not called. The buffers are copied to
     * arrays before the call and cleared only after it returns, so if the call throws the pending
     * work stays buffered.
     */
    public void flush(ThreadedLevelLightEngine engine, ChunkPos pos) {
        if (isEmpty()) {
            return;
        }
        ((ICubicLightEngine) engine).bcc$applyCubeLightUpdate(
                pos.x,
                pos.z,
                statuses.toIntArray(),
                checks.toLongArray());
        statuses.clear();
        checks.clear();
    }
}
