package dev.galvimex.bettercubicchunks.core;

/**
 * Generation progress of a cube.
 * Statuses are ordered; a cube at a later status has passed through all
 * earlier stages.
 */
public enum CubeStatus {
    /** No data. */
    EMPTY,
    /**
     * Declaration order is the generation order. isOrAfter, isBefore and byOrdinal rely on
     * ordinals, so reordering or inserting constants changes their results.
     */
    NOISE,
    TERRAIN,
    DECORATED,
    LIT,
    /** Fully generated. */
    FULL;

    private static final CubeStatus[] VALUES = values();

    /** Ordinal -> status lookup; out of range -> {@link #EMPTY}. */
    public static CubeStatus byOrdinal(int ordinal) {
        // Negative or too-large ordinals give EMPTY instead of throwing.
        return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : EMPTY;
    }

    public boolean isOrAfter(CubeStatus other) {
        return this.ordinal() >= other.ordinal();
    }

    public boolean isBefore(CubeStatus other) {
        return this.ordinal() < other.ordinal();
    }

    public boolean hasData() {
        return this != EMPTY;
    }
}
