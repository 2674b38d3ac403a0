/*
 * Compiles a vanilla multipoint terrain spline into flat parallel arrays and evaluates it
 * recursively, computing each distinct coordinate function at most once per evaluated point.
 * install marks a RandomState and swaps its router for the one rewire produces. rewire passes a
 * lambda to the router's mapAll that replaces each DensityFunctions.Spline whose compiled form
 * passes matchesOriginal; a spline that fails to compile or to match stays vanilla. Builder
 * numbers nodes depth-first, so the root is node 0, which compute relies on. The resulting Shape
 * is shared, unchanged, by every copy that mapAll makes.
 */
package dev.galvimex.bettercubicchunks.worldgen;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.mixin.core.accessor.RandomStateAccessor;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.util.CubicSpline;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Evaluates a terrain spline exactly as vanilla's {@link CubicSpline.Multipoint Multipoint} would, but
 * faster: coordinates that repeat inside the tree are evaluated once per point, and the shape is stored as
 * plain arrays instead of a node object graph.
 */
public final class FastSpline implements DensityFunction {
    /**
     * Points checked against the vanilla spline before the fast form is used; any mismatch keeps vanilla's
     * spline instead.
     */
    private static final int VERIFY_POSITIONS = 256;

    /**
     * Parallel arrays indexed by node id, written once by Builder.build and afterwards only read;
     * copies made by mapAll point at the same instance, which equals and hashCode rely on.
     */
    private static final class Shape {
        /** Index of this node's coordinate function, or {@code -1} for a constant leaf. */
        int[] coordinate;
        /** The constant at a leaf. */
        float[] constant;
        /** Multipoint nodes only: each node's locations, derivatives, and child nodes. */
        float[][] locations;
        float[][] derivatives;
        int[][] children;
        /**
         * Number of distinct coordinate functions; sizes the per-point scratch array in compute.
         */
        int coordinates;

        /**
         * Copied from the vanilla spline so that minValue and maxValue answer without walking the
         * nodes.
         */
        double minValue;
        double maxValue;
        /** Kept for the codec and for the check against vanilla. */
        DensityFunctions.Spline original;
    }

    private final Shape shape;
    /**
     * Coordinate functions ordered by the indices stored in Shape.coordinate; mapAll replaces this
     * array but keeps the shape.
     */
    private final DensityFunction[] coordinates;

    private FastSpline(Shape shape, DensityFunction[] coordinates) {
        this.shape = shape;
        this.coordinates = coordinates;
    }

    // --- installation ---

    /**
     * Replaces every spline in the router with its fast form, once per {@code RandomState}.
     */
    private static final Map<RandomState, Boolean> REWIRED =
            Collections.synchronizedMap(new WeakHashMap<>());

    public static void install(RandomState randomState) {
        // The marker goes in before rewiring, so each RandomState is attempted once: a second call
        // returns at once, and a failed attempt is not repeated.
        if (REWIRED.putIfAbsent(randomState, Boolean.TRUE) != null) return;
        try {
            ((RandomStateAccessor) randomState).bcc$setRouter(rewire(randomState.router()));
        } catch (RuntimeException | LinkageError e) {
            BetterCubicChunks.LOGGER.warn("Could not put the noise router's splines into their fast"
                    + " form; generation is slower, terrain is unaffected", e);
        }
    }

    public static NoiseRouter rewire(NoiseRouter router) {
        // Functions shared across the router are mapped once.
        Map<DensityFunction, DensityFunction> seen = new HashMap<>();
        // A one-element array, because the lambda must count replacements but may only capture
        // effectively final locals.
        int[] replaced = {0};
        NoiseRouter result = router.mapAll(function -> {
            // seen compares by equals, so equal functions reached from different router fields
            // resolve to the same mapped instance.
            DensityFunction known = seen.get(function);
            if (known != null) return known;

            DensityFunction mapped = function;
            // Only spline nodes are compiled; every other function maps to itself, and so does a
            // spline that compile rejects.
            if (function instanceof DensityFunctions.Spline spline) {
                FastSpline fast = compile(spline);
                if (fast != null) {
                    mapped = fast;
                    replaced[0]++;
                }
            }
            seen.put(function, mapped);
            return mapped;
        });
        BetterCubicChunks.LOGGER.debug("Noise router: {} splines in fast form", replaced[0]);
        return result;
    }

    private static FastSpline compile(DensityFunctions.Spline spline) {
        try {
            // A root that is not a multipoint, such as a lone constant, is left to vanilla by
            // returning null.
            if (!(spline.spline() instanceof CubicSpline.Multipoint<?, ?>)) return null;

            Builder builder = new Builder();
            builder.add(spline.spline());
            Shape shape = builder.build(spline);

            // The functions list is in first-seen order, matching the indices Builder stored, so
            // array position i is coordinate index i.
            FastSpline fast = new FastSpline(shape, builder.functions.toArray(new DensityFunction[0]));
            // The fast form is returned only after it matches vanilla bit for bit at every sampled
            // point.
            if (fast.matchesOriginal()) return fast;

            BetterCubicChunks.LOGGER.warn("A terrain spline did not survive the fast form unchanged;"
                    + " keeping vanilla's (generation is slower, terrain is unaffected)");
            return null;
        } catch (RuntimeException e) {
            BetterCubicChunks.LOGGER.warn("Could not build the fast form of a terrain spline;"
                    + " keeping vanilla's", e);
            return null;
        }
    }

    /**
     * Collects nodes depth-first into parallel lists that build turns into a Shape; functions and
     * functionIndex give each distinct coordinate function one slot.
     */
    private static final class Builder {
        final IntArrayList coordinate = new IntArrayList();
        final FloatArrayList constant = new FloatArrayList();
        final List<float[]> locations = new ArrayList<>();
        final List<float[]> derivatives = new ArrayList<>();
        final List<int[]> children = new ArrayList<>();
        final List<DensityFunction> functions = new ArrayList<>();
        /**
         * Keyed by identity, so two distinct but equal function objects get separate slots and are
         * each evaluated.
         */
        final Map<DensityFunction, Integer> functionIndex = new IdentityHashMap<>();

        int add(CubicSpline<DensityFunctions.Spline.Point, DensityFunctions.Spline.Coordinate> node) {
            // The slot is reserved with placeholders before any child is added, so a parent's id
            // is lower than its children's and the first node added, the root, gets id 0. The -1
            // coordinate marks a constant leaf until a multipoint overwrites it.
            int id = coordinate.size();
            coordinate.add(-1);
            constant.add(0f);
            locations.add(null);
            derivatives.add(null);
            children.add(null);

            if (node instanceof CubicSpline.Constant<DensityFunctions.Spline.Point, DensityFunctions.Spline.Coordinate> c) {
                constant.set(id, c.value());
            } else if (node instanceof CubicSpline.Multipoint<DensityFunctions.Spline.Point, DensityFunctions.Spline.Coordinate> m) {
                // Nodes that reach the same function object share one index.
                DensityFunction function = m.coordinate().function().value();
                Integer index = functionIndex.get(function);
                if (index == null) {
                    index = functions.size();
                    functions.add(function);
                    functionIndex.put(function, index);
                }
                coordinate.set(id, index);
                locations.set(id, m.locations());
                derivatives.set(id, m.derivatives());

                int[] kids = new int[m.values().size()];
                children.set(id, kids);
                // kids is already stored in children, so filling it after each recursive add needs
                // no second write; for a root with two constant children, the children get ids 1
                // and 2.
                for (int i = 0; i < kids.length; i++) kids[i] = add(m.values().get(i));
            } else {
                throw new IllegalStateException("Unknown spline node " + node.getClass().getName());
            }
            return id;
        }

        /**
         * Turns the lists into arrays whose length is the node count; it is called once, after add
         * has recorded the whole tree.
         */
        Shape build(DensityFunctions.Spline original) {
            Shape shape = new Shape();
            shape.coordinate = coordinate.toIntArray();
            shape.constant = constant.toFloatArray();
            shape.locations = locations.toArray(new float[0][]);
            shape.derivatives = derivatives.toArray(new float[0][]);
            shape.children = children.toArray(new int[0][]);
            shape.coordinates = functions.size();
            shape.minValue = original.minValue();
            shape.maxValue = original.maxValue();
            shape.original = original;
            return shape;
        }
    }

    /** Bit-exact against {@code CubicSpline.Multipoint.apply}, so checked bit-exact. */
    private boolean matchesOriginal() {
        // A fixed seed, so the same points are checked on every run; each step advances a 64-bit
        // linear congruential sequence.
        long rng = -7046029254386353131L;
        for (int i = 0; i < VERIFY_POSITIONS; i++) {
            rng = rng * 6364136223846793005L + 1442695040888963407L;
            // The shift keeps 26 signed high bits, and Java's signed remainder then puts x and z
            // strictly between -2,000,000 and 2,000,000.
            int x = (int) (rng >> 38) % 2000000;
            rng = rng * 6364136223846793005L + 1442695040888963407L;
            int z = (int) (rng >> 38) % 2000000;
            rng = rng * 6364136223846793005L + 1442695040888963407L;
            // Keeping 20 signed bits puts y strictly between -4000 and 4000.
            int y = (int) (rng >> 44) % 4000;

            DensityFunction.SinglePointContext context = new DensityFunction.SinglePointContext(x, y, z);
            // Raw bits are compared, so results that differ only as -0.0 and 0.0 count as a
            // mismatch, while identical NaN bit patterns match.
            if (Double.doubleToRawLongBits(shape.original.compute(context))
                    != Double.doubleToRawLongBits(compute(context))) {
                return false;
            }
        }
        return true;
    }

    // --- evaluation ---

    @Override
    public double compute(DensityFunction.FunctionContext context) {
        // NaN = not computed for this point yet; reused between nodes so a coordinate shared by a whole
        // branch of the tree is evaluated once.
        float[] values = new float[shape.coordinates];
        // A fresh array for each call means no cached coordinate value carries over to another
        // point or to another caller of compute.
        Arrays.fill(values, Float.NaN);
        // Node 0 is the root because Builder.add numbers the root first.
        return evaluate(0, context, values);
    }

    private float evaluate(int node, DensityFunction.FunctionContext context, float[] values) {
        Shape shape = this.shape;
        int index = shape.coordinate[node];
        // A negative coordinate index marks a constant leaf, answered without touching the
        // context.
        if (index < 0) return shape.constant[node];

        float coordinateValue = values[index];
        // Only NaN is unequal to itself, so this detects an uncomputed slot; a coordinate function
        // that itself returns NaN is simply recomputed at each node that uses it.
        if (coordinateValue != coordinateValue) {
            coordinateValue = (float) coordinates[index].compute(context);
            values[index] = coordinateValue;
        }

        float[] locations = shape.locations[node];
        float[] derivatives = shape.derivatives[node];
        int[] children = shape.children[node];

        // intervalStart returns the last location at or below the coordinate: -1 below the first
        // location, and the last index at or beyond the final one. Both ends extend linearly from
        // the nearest child instead of interpolating.
        int interval = intervalStart(locations, coordinateValue);
        int last = locations.length - 1;
        if (interval < 0) return linearExtend(coordinateValue, locations, evaluate(children[0], context, values), derivatives, 0);
        if (interval == last) return linearExtend(coordinateValue, locations, evaluate(children[last], context, values), derivatives, last);

        float lower = locations[interval];
        float upper = locations[interval + 1];
        // Position inside the interval: 0 at lower and 1 at upper.
        float t = (coordinateValue - lower) / (upper - lower);
        float lowerDerivative = derivatives[interval];
        float upperDerivative = derivatives[interval + 1];
        float lowerValue = evaluate(children[interval], context, values);
        float upperValue = evaluate(children[interval + 1], context, values);
        // Cubic Hermite blend, in the same float steps as vanilla: linear interpolation plus a
        // correction that vanishes at both ends. For locations 0 and 1, child values 0 and 1 and
        // zero derivatives, the tangents are -1 and 1, and at t = 0.5 the result is 0.5 + 0.25 * 0
        // = 0.5.
        float lowerTangent = lowerDerivative * (upper - lower) - (upperValue - lowerValue);
        float upperTangent = -upperDerivative * (upper - lower) + (upperValue - lowerValue);
        float spline = Mth.lerp(t, lowerValue, upperValue);
        return spline + t * (1.0F - t) * Mth.lerp(t, lowerTangent, upperTangent);
    }

    /**
     * A straight line from the endpoint's value with that endpoint's derivative: value 2,
     * derivative 0.5, location 1 and coordinate 3 give 2 + 0.5 * 2 = 3. A zero derivative returns
     * the value unchanged.
     */
    private static float linearExtend(float coordinate, float[] locations, float value, float[] derivatives, int index) {
        float derivative = derivatives[index];
        return derivative == 0.0F ? value : value + derivative * (coordinate - locations[index]);
    }

    /** Binary search for the last location not above {@code start}; {@code -1} if every location is above it. */
    private static int intervalStart(float[] locations, float start) {
        // For locations {-1, 0, 1} and 0.5: mid 1 is not above 0.5, so min becomes 2 with one
        // location left; mid 2 is above, leaving none; the result is 1, the interval from 0 to 1.
        // Equal counts as not above, so exactly 1 returns 2.
        int min = 0;
        int remaining = locations.length;
        while (remaining > 0) {
            int half = remaining / 2;
            int mid = min + half;
            if (start < locations[mid]) {
                remaining = half;
            } else {
                min = mid + 1;
                remaining -= half + 1;
            }
        }
        return min - 1;
    }

    // --- function contract ---

    @Override
    public void fillArray(double[] array, DensityFunction.ContextProvider contextProvider) {
        // Point at a time.
        contextProvider.fillAllDirectly(array, this);
    }

    @Override
    public DensityFunction mapAll(DensityFunction.Visitor visitor) {
        // Each coordinate function is mapped first, then the visitor is applied to a new
        // FastSpline that pairs the mapped inputs with this same shape.
        DensityFunction[] mapped = new DensityFunction[coordinates.length];
        for (int i = 0; i < mapped.length; i++) mapped[i] = coordinates[i].mapAll(visitor);
        return visitor.apply(new FastSpline(shape, mapped));
    }

    @Override
    public double minValue() {
        return shape.minValue;
    }

    @Override
    public double maxValue() {
        return shape.maxValue;
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        // Serialization goes through the codec of the retained vanilla spline.
        return shape.original.codec();
    }

    @Override
    public boolean equals(Object other) {
        // Equal when both hold the very same Shape and element-wise equal coordinate arrays;
        // hashCode combines the shape's identity hash with the same array hash, so the two stay
        // consistent.
        return other == this || (other instanceof FastSpline spline
                && spline.shape == shape
                && Arrays.equals(spline.coordinates, coordinates));
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(shape) * 31 + Arrays.hashCode(coordinates);
    }

    @Override
    public String toString() {
        return "FastSpline[" + shape.coordinate.length + " nodes, " + coordinates.length + " coordinates]";
    }
}
