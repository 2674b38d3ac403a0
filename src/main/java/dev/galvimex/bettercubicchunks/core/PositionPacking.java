package dev.galvimex.bettercubicchunks.core;

/**
 * How block positions are bit-packed into a long, and what world height that
 * buys.
 *
 * <p>Each scheme splits exactly 64 bits between x, y and z; bits taken from the
 * horizontal fields widen the vertical range.
 *
 * <p>The bit fields follow the vanilla order (x in the high bits, then z, then
 * y in the low bits), and {@link #VANILLA} uses vanilla's widths. Because
 * exactly 64 bits are always used, {@link #unpackX}/{@link #unpackY}/{@link #unpackZ}
 * recover each signed axis with a left shift followed by an arithmetic right shift.
 */
public enum PositionPacking {
    /** 26/12/26: about +/-33.5M blocks horizontally, +/-2048 blocks vertically. */
    VANILLA(26, 12, 26),
    /** 24/16/24: about +/-8.4M blocks horizontally, +/-32768 blocks vertically. */
    TALL(24, 16, 24),
    /** 22/20/22: about +/-2.1M blocks horizontally, +/-524288 blocks vertically. */
    HUGE(22, 20, 22);

    /**
     * Blocks of the packed Y span left out of the dimension's height, split
     * evenly between the top and the bottom.
     */
    public static final int DIMENSION_Y_HEADROOM = 32;

    private final int xBits;
    private final int yBits;
    private final int zBits;
    private final long xMask;
    private final long yMask;
    private final long zMask;
    private final int zOffset;
    private final int xOffset;

    PositionPacking(int xBits, int yBits, int zBits) {
        // Every unpack shift assumes the three widths total 64. A constant breaking this fails
        // when the enum class initializes.
        if (xBits + yBits + zBits != 64) {
            throw new IllegalArgumentException("Packing must use exactly 64 bits");
        }
        this.xBits = xBits;
        this.yBits = yBits;
        this.zBits = zBits;
        // For example, HUGE's yMask is 0xFFFFF (20 bits).
        this.xMask = (1L << xBits) - 1L;
        this.yMask = (1L << yBits) - 1L;
        this.zMask = (1L << zBits) - 1L;
        // y sits at bit 0, z directly above it, and x above z. For HUGE, z is at bit 20 and x at
        // bit 42.
        this.zOffset = yBits;
        this.xOffset = yBits + zBits;
    }

    public int xBits() {
        return xBits;
    }

    public int yBits() {
        return yBits;
    }

    public int zBits() {
        return zBits;
    }

    public long xMask() {
        return xMask;
    }

    public long yMask() {
        return yMask;
    }

    public long zMask() {
        return zMask;
    }

    public int zOffset() {
        return zOffset;
    }

    public int xOffset() {
        return xOffset;
    }

    /** Whether this is the vanilla bit layout. */
    public boolean isVanilla() {
        return this == VANILLA;
    }

    /** Smallest block Y this scheme can hold. */
    public int minBlockY() {
        // For example, TALL holds -32768..32767 and VANILLA holds -2048..2047.
        return -(1 << (yBits - 1));
    }

    /** Largest block Y this scheme can hold. */
    public int maxBlockY() {
        return (1 << (yBits - 1)) - 1;
    }

    /** Largest block X/Z this scheme can hold. */
    public int maxBlockXZ() {
        // Also used for z; every constant has equal x and z widths.
        return (1 << (xBits - 1)) - 1;
    }

    /** Dimension height: the packed Y span minus {@link #DIMENSION_Y_HEADROOM}. */
    public int dimensionYSize() {
        // For example, VANILLA gives 4096 - 32 = 4064 and HUGE gives 1048576 - 32 = 1048544.
        return (1 << yBits) - DIMENSION_Y_HEADROOM;
    }

    /** Top block Y of the dimension. */
    public int dimensionMaxY() {
        // For VANILLA this is 2031 and dimensionMinY is -2032. That leaves 16 unused packed values
        // at each end of -2048..2047.
        return (dimensionYSize() >> 1) - 1;
    }

    /** Bottom block Y of the dimension. */
    public int dimensionMinY() {
        return dimensionMaxY() - dimensionYSize() + 1;
    }

    /** Packs block coords, wrapping each axis to its bit width (no bounds check). */
    public long pack(int x, int y, int z) {
        long packed = (x & xMask) << xOffset;
        packed |= y & yMask;
        packed |= (z & zMask) << zOffset;
        return packed;
    }

    public int unpackX(long longPos) {
        // For VANILLA, xOffset is 38 and xBits is 26, so the shifts are 0 and 38. The top bit
        // becomes the sign.
        return (int) (longPos << (64 - xOffset - xBits) >> (64 - xBits));
    }

    public int unpackY(long longPos) {
        return (int) (longPos << (64 - yBits) >> (64 - yBits));
    }

    public int unpackZ(long longPos) {
        return (int) (longPos << (64 - zOffset - zBits) >> (64 - zBits));
    }

    /**
     * Whether the block position round-trips through {@link #pack(int, int, int)}
     * unchanged; outside these bounds packing wraps each axis to its bit width.
     */
    public boolean canRepresent(int x, int y, int z) {
        final int maxXZ = maxBlockXZ();
        // The lower bound is -2^(bits-1), one past -maxXZ, matching two's-complement unpacking.
        return x >= -maxXZ - 1 && x <= maxXZ
                && z >= -maxXZ - 1 && z <= maxXZ
                && y >= minBlockY() && y <= maxBlockY();
    }

    /** Looks up a packing scheme by constant name, ignoring case. */
    public static PositionPacking fromName(String name) {
        // Comparison ignores case. A null name matches nothing and reaches the exception.
        for (PositionPacking packing : values()) {
            if (packing.name().equalsIgnoreCase(name)) {
                return packing;
            }
        }
        throw new IllegalArgumentException("Unknown position packing '" + name
                + "'; expected one of VANILLA, TALL, HUGE");
    }
}
