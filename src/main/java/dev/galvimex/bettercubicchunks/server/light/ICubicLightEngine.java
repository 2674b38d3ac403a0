package dev.galvimex.bettercubicchunks.server.light;

/**
 * Cubic extension of the light engine, receiving batches built by {@link CubeLightBatch}.
 */
public interface ICubicLightEngine {
    /**
     * Applies a batch for the column at {@code cubeX}/{@code cubeZ}: section empty-state changes
     * (packed as {@code sectionY << 1 | empty}) and packed block positions to re-check.
     */
    void bcc$applyCubeLightUpdate(int cubeX, int cubeZ, int[] sectionStatus, long[] checks);

    /**
     * Example: sectionY -3 and empty give (-3 << 1) | 1 = -5. sectionY stays exact within ±2^30.
     */
    static int packStatus(int sectionY, boolean empty) {
        return (sectionY << 1) | (empty ? 1 : 0);
    }

    static int statusSectionY(int status) {
        // Arithmetic shift restores negative values: -5 >> 1 = -3.
        return status >> 1;
    }

    static boolean statusEmpty(int status) {
        return (status & 1) != 0;
    }
}
