package dev.galvimex.bettercubicchunks.worldgen;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

/**
 * Thread-safe memory of column surface levels, keyed by packed column position.
 *
 * <p>Unknown columns read as {@link #ABSENT}.
 */
public final class SurfaceLevelCache {
    /** Returned for columns with no stored level. */
    public static final int ABSENT = Integer.MIN_VALUE;

    /** The most columns held; the map is cleared once it reaches this size. */
    private static final int MAX_ENTRIES = 1 << 20;
    /** Guarded by synchronizing on itself, for reads and writes alike. */
    private final Long2IntOpenHashMap levels = new Long2IntOpenHashMap();

    public SurfaceLevelCache() {
        // ABSENT is Integer.MIN_VALUE, the same value PreliminarySurface.find takes as an unknown
        // hint and returns when it finds no solid sample.
        this.levels.defaultReturnValue(ABSENT);
    }

    public int get(final long packedColumn) {
        synchronized (this.levels) {
            return this.levels.get(packedColumn);
        }
    }

    public void put(final long packedColumn, final int level) {
        synchronized (this.levels) {
            if (this.levels.size() >= MAX_ENTRIES) {
                // Clearing the whole map bounds memory. Every cleared column reads ABSENT again
                // until it is stored anew.
                this.levels.clear();
            }
            this.levels.put(packedColumn, level);
        }
    }
}
