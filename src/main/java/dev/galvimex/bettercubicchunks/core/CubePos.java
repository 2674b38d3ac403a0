package dev.galvimex.bettercubicchunks.core;

/**
 * A cube position: the engine's core addressing type.
 *
 * <p>World space is divided into 16x16x16 cubes, stacked vertically around y=0:
 * block y 0..15 is cube 0, -1..-16 is cube -1.</p>
 *
 * <p>Cubes are grouped into 16x16x16 regions for storage.</p>
 *
 * <p>The packed layout matches vanilla's {@code SectionPos}.</p>
 */
public final class CubePos {
    /**
     * A cube spans 16 blocks per axis: block >> 4 gives the cube, block & 15 gives the local
     * coordinate.
     */
    public static final int SIZE_BITS = 4;
    public static final int SIZE = 1 << SIZE_BITS;
    /** Local (0..15) coordinate mask. */
    public static final int MASK = SIZE - 1;
    /** Blocks in one cube: 4096. */
    public static final int BLOCKS_PER_CUBE = SIZE * SIZE * SIZE;

    public static final int REGION_BITS = 4;
    public static final int REGION_SIZE = 1 << REGION_BITS;
    public static final int REGION_MASK = REGION_SIZE - 1;
    /** Cubes per region: 4096. */
    public static final int CUBES_PER_REGION = REGION_SIZE * REGION_SIZE * REGION_SIZE;

    // Fixed packing widths (22/20/22), independent of the configured PositionPacking.
    private static final int PACKED_X_BITS = 22;
    /**
     * With 22/20/22 bits, cube x and z range over -2^21..2^21-1 and cube y over -2^19..2^19-1.
     */
    private static final int PACKED_Y_BITS = 20;
    private static final int PACKED_Z_BITS = 22;
    private static final long X_MASK = (1L << PACKED_X_BITS) - 1L;
    private static final long Y_MASK = (1L << PACKED_Y_BITS) - 1L;
    private static final long Z_MASK = (1L << PACKED_Z_BITS) - 1L;
    private static final int Z_SHIFT = PACKED_Y_BITS;
    /**
     * z starts at bit 20 and x at bit 42, so the three fields use all 64 bits.
     */
    private static final int X_SHIFT = PACKED_Y_BITS + PACKED_Z_BITS;

    private CubePos() {
    }

    public static int blockToCube(int blockCoord) {
        // Arithmetic shift == floor division by 16, correct for negative coords.
        return blockCoord >> SIZE_BITS;
    }

    public static int blockToCube(double blockCoord) {
        // Floor before shifting, because a cast truncates toward zero: -0.5 would become 0 (cube
        // 0) instead of -1 (cube -1).
        return (int) Math.floor(blockCoord) >> SIZE_BITS;
    }

    public static int cubeToMinBlock(int cubeCoord) {
        return cubeCoord << SIZE_BITS;
    }

    public static int cubeToMaxBlock(int cubeCoord) {
        // For example, cube -1 gives -16 + 15 = -1, so it spans blocks -16..-1.
        return (cubeCoord << SIZE_BITS) + MASK;
    }

    /** Position within the cube (0..15) for an absolute block coordinate. */
    public static int blockToLocal(int blockCoord) {
        // Stays 0..15 for negative coordinates: -1 & 15 = 15, the top block of cube -1.
        return blockCoord & MASK;
    }

    /** YZX-packed index of a position within a cube, matches vanilla section order. */
    public static int localIndex(int localX, int localY, int localZ) {
        // y<<8 | z<<4 | x
        return (localY << (SIZE_BITS * 2)) | (localZ << SIZE_BITS) | localX;
    }

    /**
     * Bit index (0..25) in a 26-bit neighbour mask for the neighbour at offset
     * {@code (dx, dy, dz)}: slot (dx+1)*9 + (dy+1)*3 + (dz+1) of the full 27,
     * with the (0,0,0) centre excluded.
     */
    public static int neighbourBit(int dx, int dy, int dz) {
        // (0,0,0) is never a neighbour, so skip its slot in the 27-entry table.
        int bit = (dx + 1) * 9 + (dy + 1) * 3 + (dz + 1);
        // Precondition: each offset is in -1..1. The centre takes slot 13, so later slots move
        // down one. For example, (1,1,1) is slot 26 and returns 25.
        return bit < 13 ? bit : bit - 1;
    }

    /** Column key of a cube's horizontal (x, z) address. */
    public static long columnKey(long key) {
        // The key must be asLong-packed. y is dropped, so every cube in a column gives the same
        // key.
        return columnKey(x(key), z(key));
    }

    /** Column key of a cube column: x in the low word, z in the high word. */
    public static long columnKey(int cubeX, int cubeZ) {
        // Masking keeps a negative cubeX from sign-extending into the high word. Unmasked, -1
        // would fill all 64 bits and hide z.
        return (cubeX & 0xFFFFFFFFL) | ((cubeZ & 0xFFFFFFFFL) << 32);
    }

    public static long asLong(int x, int y, int z) {
        // Coordinates outside the field widths wrap silently. For example, x = 2^21 reads back as
        // -2^21.
        return ((x & X_MASK) << X_SHIFT) | (y & Y_MASK) | ((z & Z_MASK) << Z_SHIFT);
    }

    public static int x(long pos) {
        return (int) (pos << (64 - X_SHIFT - PACKED_X_BITS) >> (64 - PACKED_X_BITS));
    }

    public static int y(long pos) {
        return (int) (pos << (64 - PACKED_Y_BITS) >> (64 - PACKED_Y_BITS));
    }

    public static int z(long pos) {
        return (int) (pos << (64 - Z_SHIFT - PACKED_Z_BITS) >> (64 - PACKED_Z_BITS));
    }

    public static long ofBlock(int blockX, int blockY, int blockZ) {
        return asLong(blockToCube(blockX), blockToCube(blockY), blockToCube(blockZ));
    }

    /** The cube's address in relative (dx, dy, dz) from this one. */
    public static long offset(long key, int dx, int dy, int dz) {
        // An offset that leaves the 22/20/22 range wraps like asLong does.
        return asLong(x(key) + dx, y(key) + dy, z(key) + dz);
    }

    /**
     * Cube coordinate to region coordinate (arithmetic shift = floor division,
     * correct for negatives so a region spans cubes origin..origin+15).
     */
    public static int cubeToRegion(int cubeCoord) {
        return cubeCoord >> REGION_BITS;
    }

    /** The cube's position within its region (0..15), non-negative. */
    public static int cubeToLocalInRegion(int cubeCoord) {
        return cubeCoord & REGION_MASK;
    }

    /** Local index of a cube within a region, YZX-packed. */
    public static int regionIndex(int cubeX, int cubeY, int cubeZ) {
        // Only the low 4 bits of each axis are used, so the index is 0..4095 even for negative
        // cubes.
        return (cubeToLocalInRegion(cubeY) << (REGION_BITS * 2))
                | (cubeToLocalInRegion(cubeZ) << REGION_BITS)
                | cubeToLocalInRegion(cubeX);
    }

    /** Chebyshev (largest per-axis) distance between two cube keys. */
    public static int chebyshevDistance(long a, long b) {
        // Compares the unpacked signed coordinates. Each difference fits in an int because the
        // fields are at most 22 bits wide.
        return Math.max(Math.abs(x(a) - x(b)),
                Math.max(Math.abs(y(a) - y(b)), Math.abs(z(a) - z(b))));
    }

    public static String toString(long pos) {
        return "[" + x(pos) + ", " + y(pos) + ", " + z(pos) + "]";
    }
}
