package dev.galvimex.bettercubicchunks.client;

/**
 * Client flag: whether cube free movement is active. Volatile, as it may be
 * written and read on different threads.
 */
public final class FreeMovement {
    /**
     * This is read and written without a lock. Only single reads and writes are atomic.
     */
    public static volatile boolean active;

    private FreeMovement() {
    }
}
