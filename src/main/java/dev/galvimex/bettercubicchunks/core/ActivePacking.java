package dev.galvimex.bettercubicchunks.core;

import dev.galvimex.bettercubicchunks.config.BccConfig;

/**
 * The configured packing scheme, folded into static constants so block
 * position packing never has to look the scheme up at runtime.
 *
 * <p>The scheme comes from {@link dev.galvimex.bettercubicchunks.config.BccConfig}.
 */
public final class ActivePacking {
    /**
     * Read once when the class initializes, so changing the configured scheme later does not
     * affect these constants.
     */
    public static final PositionPacking PACKING = BccConfig.get().positionPacking();

    public static final int X_BITS = PACKING.xBits();
    public static final int Y_BITS = PACKING.yBits();
    public static final int Z_BITS = PACKING.zBits();
    public static final long X_MASK = PACKING.xMask();
    public static final long Y_MASK = PACKING.yMask();
    public static final long Z_MASK = PACKING.zMask();
    public static final int Z_OFFSET = PACKING.zOffset();
    public static final int X_OFFSET = PACKING.xOffset();

    private ActivePacking() {
    }

    /** Packs block coords, wrapping each axis to its bit width (no bounds check). */
    public static long pack(int x, int y, int z) {
        // Same layout as PositionPacking.pack: y in the low bits, z above it, x on top.
        long packed = (x & X_MASK) << X_OFFSET;
        packed |= y & Y_MASK;
        packed |= (z & Z_MASK) << Z_OFFSET;
        return packed;
    }

    public static int unpackX(long longPos) {
        // The left shift puts x's top bit at bit 63 and the arithmetic right shift sign-extends
        // it. With HUGE, X_OFFSET is 42 and X_BITS is 22, so the shifts are 0 and 42.
        return (int) (longPos << 64 - X_OFFSET - X_BITS >> 64 - X_BITS);
    }

    public static int unpackY(long longPos) {
        // y sits in the lowest bits, so only its width matters.
        return (int) (longPos << 64 - Y_BITS >> 64 - Y_BITS);
    }

    public static int unpackZ(long longPos) {
        return (int) (longPos << 64 - Z_OFFSET - Z_BITS >> 64 - Z_BITS);
    }
}
