package dev.galvimex.bettercubicchunks.mixin;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.config.BccConfig;

/**
 * Early startup work, run from the mixin config plugin when it loads.
 */
public final class EarlyInit {
    /**
     * Only read and written inside synchronized run.
     */
    private static boolean done;

    private EarlyInit() {
    }

    /** Runs once per JVM; later calls do nothing. */
    public static synchronized void run() {
        if (done) return;
        // Set before the work, so a failing config load is not retried on a later call.
        done = true;

        var config = BccConfig.get();

        BetterCubicChunks.LOGGER.info("Position packing: {} (Y range {}..{}, XZ range +/-{})",
            config.positionPacking(), config.positionPacking().minBlockY(),
            config.positionPacking().maxBlockY(), config.positionPacking().maxBlockXZ());
    }
}
