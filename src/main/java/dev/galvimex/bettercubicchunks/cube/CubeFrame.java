package dev.galvimex.bettercubicchunks.cube;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;

/**
 * One cube face as a reference frame. {@link #UP} is the vanilla frame (local == world).
 *
 * <p>Conversion uses a signed-permutation rotation matrix {@code m} (orthogonal). A world vector
 * maps to the local frame as {@code L = Mᵀ·W}, and back as {@code W = M·L}.
 *
 * <p>Local {@code +Y} is the face's gravity-"up" axis, so {@link #UP}'s frame is the identity and
 * a face's gravity direction is simply {@code -normal}.
 */
public enum CubeFrame {

    /**
     * Each row and column holds exactly one ±1 and every table has determinant +1, so each is a
     * rotation the constructor can scan and turn into a quaternion. Column 1 (local +Y) always
     * equals the normal, e.g. EAST gives (1, 0, 0).
     */
    UP    (Direction.UP,    new int[]{ 1, 0, 0,  0, 1, 0,  0, 0,  1 }),
    DOWN  (Direction.DOWN,  new int[]{ 1, 0, 0,  0,-1, 0,  0, 0, -1 }),
    EAST  (Direction.EAST,  new int[]{ 0, 1, 0, -1, 0, 0,  0, 0,  1 }),
    WEST  (Direction.WEST,  new int[]{ 0,-1, 0,  1, 0, 0,  0, 0,  1 }),
    SOUTH (Direction.SOUTH, new int[]{ 1, 0, 0,  0, 0,-1,  0, 1, 0 }),
    NORTH (Direction.NORTH, new int[]{ 1, 0, 0,  0, 0, 1,  0,-1, 0 });

    private final Direction normal;
    /** Row-major: {@code W = m · L}. */
    private final int[] m;
    /** {@code W_i = worldFromLocalSign[i] · L[worldFromLocalAxis[i]]}. */
    private final int[] worldFromLocalAxis = new int[3];
    private final int[] worldFromLocalSign = new int[3];
    /** {@code L_j = localFromWorldSign[j] · W[localFromWorldAxis[j]]}. */
    private final int[] localFromWorldAxis = new int[3];
    private final int[] localFromWorldSign = new int[3];
    /** World direction for each local direction (and the inverse). */
    private final Direction[] localToWorldDirection = new Direction[6];
    private final Direction[] worldToLocalDirection = new Direction[6];
    private final Quaternionf rotation;

    CubeFrame(Direction normal, int[] m) {
        this.normal = normal;
        this.m = m;

        // A non-zero entry v at row i, column j gives W_i = v·L_j, and since Mᵀ is the inverse,
        // also L_j = v·W_i.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                int v = m[i * 3 + j];
                if (v != 0) {
                    worldFromLocalAxis[i] = j;
                    worldFromLocalSign[i] = v;
                    localFromWorldAxis[j] = i;
                    localFromWorldSign[j] = v;
                }
            }
        }

        // Each direction's steps are read as a local vector and mapped with W = M·L. E.g. in EAST,
        // local UP (0, 1, 0) becomes world (1, 0, 0).
        for (Direction world : Direction.values()) {
            int[] w = { world.getStepX(), world.getStepY(), world.getStepZ() };
            int[] l = new int[3];
            for (int i = 0; i < 3; i++) {
                l[i] = worldFromLocalSign[i] * w[worldFromLocalAxis[i]];
            }
            localToWorldDirection[world.ordinal()] = Direction.fromDelta(l[0], l[1], l[2]);
        }
        // The map is a bijection of the six directions, so inverting it fills every slot.
        for (Direction world : Direction.values()) {
            worldToLocalDirection[localToWorldDirection[world.ordinal()].ordinal()] = world;
        }

        // JOML's constructor takes columns, so the row-major table is passed column by column.
        Matrix3f discrete = new Matrix3f(
                m[0], m[3], m[6],
                m[1], m[4], m[7],
                m[2], m[5], m[8]);
        this.rotation = new Quaternionf(discrete.getNormalizedRotation(new Quaternionf()));
    }

    /** The frame whose normal is the given direction. */
    public static CubeFrame of(Direction face) {
        return BY_DIRECTION[face.ordinal()];
    }

    /**
     * Both arrays are filled only after all constants exist, so of(Direction) and byOrdinal must
     * not be called from the constructor.
     */
    private static final CubeFrame[] VALUES = values();
    private static final CubeFrame[] BY_DIRECTION = new CubeFrame[6];
    static {
        for (CubeFrame f : VALUES) BY_DIRECTION[f.normal.ordinal()] = f;
    }

    public static CubeFrame byOrdinal(int ordinal) {
        return VALUES[ordinal];
    }

    /** The frame of the dominant axis of a world position; ties go to Y, then X. */
    public static CubeFrame of(double x, double y, double z) {
        // Exact ties pick Y, then X, and zero counts as positive, so the origin is UP. E.g. (-3,
        // 2, -3) → WEST.
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ay >= ax && ay >= az) return y >= 0 ? UP : DOWN;
        if (ax >= az) return x >= 0 ? EAST : WEST;
        return z >= 0 ? SOUTH : NORTH;
    }

    /** Owning frame for a world block, by its centre. */
    public static CubeFrame ofBlock(int x, int y, int z) {
        // Using the centre keeps each block on one side of zero. E.g. block (10, -1, 3) has centre
        // (10.5, -0.5, 3.5) and belongs to EAST.
        return of(x + 0.5, y + 0.5, z + 0.5);
    }

    public Direction normal() {
        return normal;
    }

    /** Orthonormal rotation from local to world coordinates. */
    public Quaternionf rotation() {
        // A copy, so callers can mutate it without changing the frame.
        return new Quaternionf(rotation);
    }

    /** Orthonormal rotation from world to local coordinates. */
    public Quaternionf inverseRotation() {
        return new Quaternionf(rotation).conjugate();
    }

    // ---- vector transforms (preserve lengths exactly) ------------------------------------------

    public double toWorldX(double lx, double ly, double lz) {
        return m[0] * lx + m[1] * ly + m[2] * lz;
    }

    public double toWorldY(double lx, double ly, double lz) {
        return m[3] * lx + m[4] * ly + m[5] * lz;
    }

    public double toWorldZ(double lx, double ly, double lz) {
        return m[6] * lx + m[7] * ly + m[8] * lz;
    }

    /**
     * The inverse reads the columns of m, since for an orthogonal matrix Mᵀ is M⁻¹.
     */
    public double toLocalX(double wx, double wy, double wz) {
        return m[0] * wx + m[3] * wy + m[6] * wz;
    }

    public double toLocalY(double wx, double wy, double wz) {
        return m[1] * wx + m[4] * wy + m[7] * wz;
    }

    public double toLocalZ(double wx, double wy, double wz) {
        return m[2] * wx + m[5] * wy + m[8] * wz;
    }

    /** Rotate a frame-local vector into world space; the {@link #UP} frame is the identity. */
    public Vec3 toWorld(Vec3 local) {
        return this == UP ? local
                : new Vec3(toWorldX(local.x, local.y, local.z),
                           toWorldY(local.x, local.y, local.z),
                           toWorldZ(local.x, local.y, local.z));
    }

    public Vec3 toLocal(Vec3 world) {
        return this == UP ? world
                : new Vec3(toLocalX(world.x, world.y, world.z),
                           toLocalY(world.x, world.y, world.z),
                           toLocalZ(world.x, world.y, world.z));
    }

    public Vec3 toWorld(double lx, double ly, double lz) {
        return new Vec3(toWorldX(lx, ly, lz), toWorldY(lx, ly, lz), toWorldZ(lx, ly, lz));
    }

    public Vec3 toLocal(double wx, double wy, double wz) {
        return new Vec3(toLocalX(wx, wy, wz), toLocalY(wx, wy, wz), toLocalZ(wx, wy, wz));
    }

    /** This frame's gravity "up" axis expressed in world space (one of the six unit axes). */
    public Vec3 up() {
        return new Vec3(normal.getStepX(), normal.getStepY(), normal.getStepZ());
    }

    /** World-space direction for a local-frame direction. */
    public Direction toWorld(Direction localDirection) {
        return localToWorldDirection[localDirection.ordinal()];
    }

    /** Local-frame direction for a world direction (inverse of {@link #toWorld(Direction)}). */
    public Direction toLocal(Direction worldDirection) {
        return worldToLocalDirection[worldDirection.ordinal()];
    }

    // ---- integer block coordinate transforms -----------------------------------------------------

    /** Picks one coordinate; a negative sign mirrors the block index ({@code -b - 1}). */
    private static int pick(int axis, int sign, int bx, int by, int bz) {
        int b = axis == 0 ? bx : axis == 1 ? by : bz;
        // Block b is the cell [b, b+1), whose mirror is [-b-1, -b); e.g. 0 → -1, 5 → -6. Applying
        // it twice gives b back, so the block transforms invert exactly and the whole int range
        // maps onto itself.
        return sign > 0 ? b : -b - 1;
    }

    public int localBlockX(int bx, int by, int bz) { return pick(localFromWorldAxis[0], localFromWorldSign[0], bx, by, bz); }
    public int localBlockY(int bx, int by, int bz) { return pick(localFromWorldAxis[1], localFromWorldSign[1], bx, by, bz); }
    public int localBlockZ(int bx, int by, int bz) { return pick(localFromWorldAxis[2], localFromWorldSign[2], bx, by, bz); }

    public int worldBlockX(int lx, int ly, int lz) { return pick(worldFromLocalAxis[0], worldFromLocalSign[0], lx, ly, lz); }
    public int worldBlockY(int lx, int ly, int lz) { return pick(worldFromLocalAxis[1], worldFromLocalSign[1], lx, ly, lz); }
    public int worldBlockZ(int lx, int ly, int lz) { return pick(worldFromLocalAxis[2], worldFromLocalSign[2], lx, ly, lz); }

    /** Axis ordinal of the frame's up direction. */
    public int upAxis() { return normal.getAxis().ordinal(); }

    /**
     * +1 for UP, EAST and SOUTH, -1 for the others.
     */
    public int upSign() { return normal.getAxisDirection().getStep(); }
}
