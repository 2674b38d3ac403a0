package dev.galvimex.bettercubicchunks.server.tracking;

import dev.galvimex.bettercubicchunks.core.CubePos;

import java.util.function.LongConsumer;
import java.util.function.LongPredicate;

/**
 * The set of cubes a single viewer wants loaded: a square of columns around a centre, with a
 * vertical span around the centre clamped to the world's cube range, optionally widened by a
 * ground band.
 *
 * <p>Distances are Chebyshev-like: a horizontal cube step counts 1, a vertical cube step counts
 * {@link #VERTICAL_WEIGHT}, measured from the nearer of the centre Y and the priority Y.
 */
public record CubeTrackingView(int centerX, int centerY, int centerZ,
                               int horizontalRadius, int verticalRadius,
                               int minCubeY, int maxCubeY, int priorityY,
                               int groundMinY, int groundMaxY) {

    /**
     * A negative horizontal radius makes this view empty, and the ground band 0..-1 holds nothing,
     * so no cube is ever contained.
     */
    public static final CubeTrackingView EMPTY = new CubeTrackingView(0, 0, 0, -1, -1, 0, -1, 0, 0, -1);
    
    /**
     * How much one vertical cube step counts in {@link #distance}, relative to one horizontal
     * cube step.
     */
    public static final int VERTICAL_WEIGHT = 2;

    public static CubeTrackingView of(int centerX, int centerY, int centerZ,
                                      int horizontalRadius, int verticalRadius,
                                      int minCubeY, int maxCubeY) {
        // The priority Y defaults to the centre Y, so vertical steps are counted from the centre
        // alone.
        return of(centerX, centerY, centerZ, horizontalRadius, verticalRadius, minCubeY, maxCubeY, centerY);
    }

    public static CubeTrackingView of(int centerX, int centerY, int centerZ,
                                      int horizontalRadius, int verticalRadius,
                                      int minCubeY, int maxCubeY, int priorityY) {
        // The ground band 0..-1 means no ground band.
        return new CubeTrackingView(centerX, centerY, centerZ, horizontalRadius, verticalRadius, minCubeY, maxCubeY,
                priorityY, 0, -1);
    }

    /**
     * Returns a copy of this view with a ground band covering the given cube Ys, clamped to the
     * world's cube range. If nothing is left after clamping, the band is empty.
     *
     * @param minY the lowest cube Y of the ground band
     * @param maxY the highest cube Y of the ground band
     */
    public CubeTrackingView withGround(int minY, int maxY) {
        int lo = Math.max(minCubeY, minY);
        int hi = Math.min(maxCubeY, maxY);
        if (lo > hi) {
            // Every empty band is stored as the same 0..-1, so record equality treats all empty
            // bands alike and update() sees no change between them.
            lo = 0;
            hi = -1;
        }
        return new CubeTrackingView(centerX, centerY, centerZ, horizontalRadius, verticalRadius,
                minCubeY, maxCubeY, priorityY, lo, hi);
    }

    /**
     * Whether this view has a non-empty ground band.
     */
    public boolean hasGround() {
        return groundMinY <= groundMaxY;
    }

    private boolean mainEmpty() {
        // Also empty when clamping leaves nothing, e.g. a centre far above maxCubeY.
        return verticalRadius < 0 || minY() > maxY();
    }

    public boolean isEmpty() {
        // With no columns nothing is wanted whatever the ground band holds. The ground band does
        // not depend on verticalRadius or the centre Y, so it alone can keep a view non-empty.
        return horizontalRadius < 0 || (mainEmpty() && !hasGround());
    }

    public int minX() { return centerX - horizontalRadius; }

    public int maxX() { return centerX + horizontalRadius; }

    public int minZ() { return centerZ - horizontalRadius; }

    public int maxZ() { return centerZ + horizontalRadius; }

    public int minY() { return Math.max(minCubeY, centerY - verticalRadius); }

    public int maxY() { return Math.min(maxCubeY, centerY + verticalRadius); }

    /**
     * The Y spans this view covers in every column: the main span, the ground band, or both,
     * merged into one when they touch or overlap. Stored as inclusive pairs, ascending by Y.
     */
    private int[] heights() {
        boolean main = !mainEmpty();
        boolean ground = hasGround();

        if (!main && !ground) return new int[0];
        if (!ground) return new int[]{ minY(), maxY() };
        if (!main) return new int[]{ groundMinY, groundMaxY };

        int aLo = minY(), aHi = maxY();
        int bLo = groundMinY, bHi = groundMaxY;
        // Sort by the lower bound, then merge if they touch or overlap, so the arrays always
        // come out as one or two disjoint spans ascending by Y.
        if (bLo < aLo) {
            int t = aLo; aLo = bLo; bLo = t;
            t = aHi; aHi = bHi; bHi = t;
        }
        // aLo <= bLo once sorted.
        if (bLo <= aHi + 1) return new int[]{ aLo, Math.max(aHi, bHi) };
        return new int[]{ aLo, aHi, bLo, bHi };
    }

    public boolean containsY(int cubeY) {
        // The ground test needs no emptiness guard because an empty band has min > max and matches
        // no Y.
        return (!mainEmpty() && cubeY >= minY() && cubeY <= maxY())
                || (cubeY >= groundMinY && cubeY <= groundMaxY);
    }

    public boolean contains(int cubeX, int cubeY, int cubeZ) {
        if (isEmpty()) return false;
        return cubeX >= minX() && cubeX <= maxX()
                && cubeZ >= minZ() && cubeZ <= maxZ()
                && containsY(cubeY);
    }

    public boolean contains(long cubeKey) {
        return contains(CubePos.x(cubeKey), CubePos.y(cubeKey), CubePos.z(cubeKey));
    }

    /**
     * The largest {@link #distance} of any cube in this view, or -1 if the view is empty.
     */
    public int maxDistance() {
        if (isEmpty()) return -1;

        int farthest = 0;
        int[] heights = heights();
        // Every layer is scanned because the farthest layer need not be at the end of a span. With
        // centre 0, priority 10 and span 0..10, both ends are 0 steps away but Y 5 is 5 steps
        // away.
        for (int i = 0; i < heights.length; i += 2) {
            for (int y = heights[i]; y <= heights[i + 1]; y++) {
                farthest = Math.max(farthest, verticalSteps(y));
            }
        }
        // For example, horizontalRadius 8 and farthest 5 give max(8, 2 * 5) = 10.
        return Math.max(horizontalRadius, VERTICAL_WEIGHT * farthest);
    }

    /**
     * The number of vertical cube steps from {@code y} to the nearer of the centre Y and the
     * priority Y.
     */
    public int verticalSteps(int y) {
        return Math.min(Math.abs(y - centerY), Math.abs(y - priorityY));
    }

    /**
     * Visits every cube of this view at exactly {@link #distance} {@code d}. Stops and returns
     * {@code false} as soon as the visitor returns {@code false}; otherwise returns {@code true}.
     */
    public boolean forEachAtDistance(int d, LongPredicate visitor) {
        // No cube has a negative distance.
        if (isEmpty() || d < 0) return true;

        int[] heights = heights();

        int layers = 0;
        for (int i = 0; i < heights.length; i += 2) layers += heights[i + 1] - heights[i] + 1;

        /*
         * Columns on the horizontal ring at d take every layer within half of d vertically.
         * Columns inside the ring are at distance d only through their vertical steps, which
         * requires an even d and layers exactly half of d away.
         */
        int reach = d / 2;
        // With VERTICAL_WEIGHT 2, a distance of 5 gives ring columns the layers up to 2 steps away
        // and no caps. A distance of 4 also gives the inner columns the layers exactly 2 steps
        // away.
        boolean caps = d % 2 == 0;

        // This is sized for the case where every covered layer is within reach.
        int[] side = new int[layers];
        int sideCount = 0;
        // A layer exactly reach steps away must be centerY ± reach or priorityY ± reach, and the
        // spans never repeat a Y, so there are at most 4 such layers.
        int[] cap = new int[4];
        int capCount = 0;
        for (int i = 0; i < heights.length; i += 2) {
            for (int y = heights[i]; y <= heights[i + 1]; y++) {
                int steps = verticalSteps(y);
                if (steps <= reach) {
                    side[sideCount++] = y;
                    if (caps && steps == reach) cap[capCount++] = y;
                }
            }
        }

        // If d exceeds the radius, no column has an offset equal to d, so every visited column
        // takes only the cap layers. At d = 0 the single centre column counts as the ring and gets
        // the layers 0 steps away.
        int r = Math.min(d, horizontalRadius);
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                int x = centerX + dx;
                int z = centerZ + dz;
                boolean onRing = Math.abs(dx) == d || Math.abs(dz) == d;
                int[] chosen = onRing ? side : cap;
                int count = onRing ? sideCount : capCount;
                for (int n = 0; n < count; n++) {
                    if (!visitor.test(CubePos.asLong(x, chosen[n], z))) return false;
                }
            }
        }
        return true;
    }

    /** Whether this view wants any cube in the given X/Z column. */
    public boolean containsColumn(int cubeX, int cubeZ) {
        return !isEmpty()
                && cubeX >= minX() && cubeX <= maxX()
                && cubeZ >= minZ() && cubeZ <= maxZ();
    }

    /**
     * The number of cubes in this view, computed without enumerating them: the number of
     * columns times the number of covered Y layers.
     */
    public long size() {
        if (isEmpty()) return 0;
        // Long arithmetic keeps w * w * h from overflowing int on large views.
        long w = 2L * horizontalRadius + 1;
        long h = 0;
        int[] heights = heights();
        for (int i = 0; i < heights.length; i += 2) h += heights[i + 1] - heights[i] + 1L;
        return w * w * h;
    }

    /**
     * The tracking distance of a cube: the larger of its horizontal Chebyshev offset and its
     * {@linkplain #VERTICAL_WEIGHT weighted} vertical steps.
     */
    public int distance(int cubeX, int cubeY, int cubeZ) {
        return Math.max(Math.max(Math.abs(cubeX - centerX), Math.abs(cubeZ - centerZ)), VERTICAL_WEIGHT * verticalSteps(cubeY));
    }

    /** Enumerates the cubes in this view. */
    public void forEach(LongConsumer consumer) {
        if (isEmpty()) return;

        int[] heights = heights();
        for (int x = minX(); x <= maxX(); x++) {
            for (int z = minZ(); z <= maxZ(); z++) {
                for (int i = 0; i < heights.length; i += 2) {
                    for (int y = heights[i]; y <= heights[i + 1]; y++) {
                        consumer.accept(CubePos.asLong(x, y, z));
                    }
                }
            }
        }
    }

    /** Enumerates the cubes in one X/Z column. */
    public void forEachInColumn(int cubeX, int cubeZ, LongConsumer consumer) {
        if (!containsColumn(cubeX, cubeZ)) return;

        int[] heights = heights();
        for (int i = 0; i < heights.length; i += 2) {
            for (int y = heights[i]; y <= heights[i + 1]; y++) {
                consumer.accept(CubePos.asLong(cubeX, y, cubeZ));
            }
        }
    }

    /**
     * Reports the cubes that entered ({@code added}) and left ({@code removed}) when a viewer's
     * view changed from {@code oldView} to {@code newView}, without materialising either view.
     */
    public static void difference(CubeTrackingView oldView, CubeTrackingView newView,
                                  LongConsumer added, LongConsumer removed) {
        // When the views are equal, no cube changes.
        if (oldView.equals(newView)) return;

        // An empty view contributes no cubes, so every cube of the other view either enters or
        // leaves.
        if (oldView.isEmpty()) { newView.forEach(added); return; }
        if (newView.isEmpty()) { oldView.forEach(removed); return; }

        // The added cubes are new minus old and the removed cubes are old minus new. A cube in
        // both views is reported to neither.
        visitOutside(newView, oldView, added);
        visitOutside(oldView, newView, removed);
    }

    /** Visits every cube in the given view that is not in the exclude view. */
    private static void visitOutside(CubeTrackingView box, CubeTrackingView exclude, LongConsumer consumer) {
        int[] in = box.heights();
        int[] ex = exclude.heights();
        for (int x = box.minX(); x <= box.maxX(); x++) {
            boolean xInside = x >= exclude.minX() && x <= exclude.maxX();
            for (int z = box.minZ(); z <= box.maxZ(); z++) {
                boolean columnInside = xInside
                        && z >= exclude.minZ() && z <= exclude.maxZ();
                for (int i = 0; i < in.length; i += 2) {
                    int lo = in[i];
                    int hi = in[i + 1];
                    if (columnInside) {
                        // Both span lists ascend, so walk the excluded spans in order, emitting
                        // the gap before each one and continuing after it.
                        for (int j = 0; j < ex.length && lo <= hi; j += 2) {
                            // This excluded span lies wholly below the remaining range.
                            if (ex[j + 1] < lo) continue;
                            if (ex[j] > hi) break;
                            // This emits the gap below the excluded span. It emits nothing when
                            // the span starts at or below lo.
                            for (int y = lo; y < ex[j]; y++) consumer.accept(CubePos.asLong(x, y, z));
                            // If this passes hi, the loop ends and nothing more is emitted for
                            // this span. For example, span 0..10 excluding {2,3,7,8} emits 0..1,
                            // 4..6 and 9..10.
                            lo = ex[j + 1] + 1;
                        }
                    }
                    // This emits the tail after the last excluded span, or the whole span when the
                    // column lies outside the excluded view.
                    for (int y = lo; y <= hi; y++) consumer.accept(CubePos.asLong(x, y, z));
                }
            }
        }
    }
}
