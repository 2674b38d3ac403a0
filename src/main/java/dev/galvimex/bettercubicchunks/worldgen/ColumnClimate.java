/*
 * Builds column-remembering versions of the six climate functions and of the two surface
 * densities, keeping one result per random state in weakly keyed, synchronized maps. Each build
 * runs the trees through a fresh Builder, which resolves holders, strips markers and wraps
 * subtrees that ignore height in Memo nodes, each owning one slot of a per-thread Table. seal must
 * be called after the last rewrite and before the checks, so tables made afterwards are sized to
 * the final slot count. The rewritten functions are then checked against the plain ones at
 * pseudo-random columns. A mismatch, an exception or a function whose class name marks it as
 * compiled elsewhere makes the plain version come back.
 */
package dev.galvimex.bettercubicchunks.worldgen;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * A climate sampler, and terrain densities, that remember the
 * height-independent parts of the density functions per column instead of
 * computing them per point.
 *
 * Which parts count is tested at runtime: a subtree is remembered only if it
 * gives the same value at every probe height in a number of distant columns.
 * The rewritten functions are then compared with the plain ones, and the
 * plain ones are used if any value differs.
 *
 * The remembered values live in a small direct-mapped table per thread, with
 * one slot per remembered subtree.
 */
public final class ColumnClimate {
    /** The column-remembering sampler built for each random state. */
    private static final Map<RandomState, Climate.Sampler> SAMPLERS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * The table has 1 << 12 = 4096 entries, and a column's entry is the top 12 bits of its hashed
     * key.
     */
    private static final int TABLE_BITS = 12;
    private static final int TABLE_SIZE = 1 << TABLE_BITS;

    /** Each slot takes one bit of a table entry's fill mask. */
    private static final int MAX_SLOTS = 64;

    /** Rows below the surface, the surface and rows well above it. */
    private static final int[] PROBE_YS = {-16000, -3000, -700, -320, -64, -17, 0, 31, 63, 100, 192, 320, 1000, 2700, 16000};
    /**
     * ignoresHeight evaluates 20 columns at 15 heights, so each candidate subtree costs 300
     * evaluations.
     */
    private static final int PROBE_COLUMNS = 20;
    /**
     * sameValues checks 96 columns at 15 heights, 1440 points per function, while matches checks
     * 96 columns at 4 heights, 384 samples.
     */
    private static final int VERIFY_COLUMNS = 96;
    private static final int VERIFY_HEIGHTS = 4;

    /**
     * Static, so the notice about compiled functions is logged once for the whole run, not once
     * per random state.
     */
    private static boolean saidCompiled;

    private ColumnClimate() {
    }

    /** Whether C2ME already compiled any of these functions. */
    private static boolean compiledElsewhere(final DensityFunction... functions) {
        boolean compiled = false;
        for (final DensityFunction function : functions) {
            final String name = function.getClass().getName();
            // The loop keeps going after a match but the result stays true, so one compiled
            // function among those given is enough to keep all of them plain.
            compiled |= name.startsWith("com.ishland.c2me.") || name.startsWith("DfcCompiled");
        }
        if (compiled && !saidCompiled) {
            saidCompiled = true;
            BetterCubicChunks.LOGGER.info(
                    "C2ME compiles the density functions of this world: they are used as they are, without remembering columns");
        }
        return compiled;
    }

    public static Climate.Sampler sampler(final RandomState randomState) {
        // computeIfAbsent on a synchronized map runs build under the map's lock, so builds for
        // different states are serialized and each state is built once.
        return SAMPLERS.computeIfAbsent(randomState, ColumnClimate::build);
    }

    private static Climate.Sampler build(final RandomState randomState) {
        // The plain sampler is the fallback on every failure path and also supplies the spawn
        // target, which is not rewritten.
        final Climate.Sampler plain = randomState.sampler();
        final NoiseRouter source = randomState.router();
        // compiled functions are left as they are
        if (compiledElsewhere(
                source.temperature(), source.vegetation(), source.continents(),
                source.erosion(), source.depth(), source.ridges())) {
            return plain;
        }
        try {
            final NoiseRouter router = randomState.router();
            final Builder builder = new Builder();
            // One builder serves all six functions, so a subtree they share is rewritten once and
            // takes a single slot, and the 64-slot limit covers all six together.
            final Climate.Sampler cached = new Climate.Sampler(
                    builder.rewrite(router.temperature()),
                    builder.rewrite(router.vegetation()),
                    builder.rewrite(router.continents()),
                    builder.rewrite(router.erosion()),
                    builder.rewrite(router.depth()),
                    builder.rewrite(router.ridges()),
                    plain.spawnTarget());

            // Probing during the rewrites may already have made this thread's table at the full 64
            // slots; seal drops it so the checks below get a table sized to the slots in use.
            builder.seal();

            // the rewritten sampler is only used if it agrees with the plain one
            if (!matches(plain, cached)) {
                BetterCubicChunks.LOGGER.warn(
                        "The column climate sampler disagrees with the generator's own sampler; using the plain one (generation is slower, biomes are unaffected)");
                return plain;
            }
            BetterCubicChunks.LOGGER.info(
                    "Climate sampler: {} height-independent parts are remembered per column", builder.slots);
            return cached;
        } catch (final RuntimeException e) {
            BetterCubicChunks.LOGGER.warn("Could not build the column climate sampler; using the plain one", e);
            return plain;
        }
    }

    /** The column-remembering initial and final densities for each random state. */
    private static final Map<RandomState, DensityFunction[]> SURFACE_DENSITIES =
            Collections.synchronizedMap(new WeakHashMap<>());

    public static DensityFunction[] surfaceDensities(final RandomState randomState) {
        // Built the same way as the sampler, under the map's lock and once per random state.
        return SURFACE_DENSITIES.computeIfAbsent(randomState, state -> {
            final NoiseRouter router = state.router();
            final DensityFunction[] plain = {router.initialDensityWithoutJaggedness(), router.finalDensity()};
            // compiled functions are left as they are
            if (compiledElsewhere(plain)) {
                return plain;
            }
            try {
                final Builder builder = new Builder();
                final DensityFunction[] cached = new DensityFunction[plain.length];
                // A shared builder lets the two densities share slots for any subtree they have in
                // common.
                for (int i = 0; i < plain.length; ++i) {
                    cached[i] = builder.rewrite(plain[i]);
                }
                builder.seal();

                for (int i = 0; i < plain.length; ++i) {
                    // Each density is compared on its own, but one mismatch sends back both plain
                    // functions, not only the one that differs.
                    if (!sameValues(plain[i], cached[i])) {
                        BetterCubicChunks.LOGGER.warn(
                                "A column-remembering terrain density disagrees with the generator's own; using the plain ones (distant terrain generates slower, and is unaffected)");
                        return plain;
                    }
                }
                BetterCubicChunks.LOGGER.info(
                        "Terrain densities: {} height-independent parts are remembered per column", builder.slots);
                return cached;
            } catch (final RuntimeException e) {
                BetterCubicChunks.LOGGER.warn(
                        "Could not build the column-remembering terrain densities; using the plain ones", e);
                return plain;
            }
        });
    }

    /**
     * Gives a single density the same per-column remembering, checked
     * against the function it wraps.
     */
    public static DensityFunction rememberColumns(final DensityFunction plain) {
        // Not stored per state: each call makes a new builder with its own per-thread tables.
        try {
            final Builder builder = new Builder();
            final DensityFunction cached = builder.rewrite(plain);
            builder.seal();
            if (sameValues(plain, cached)) {
                return cached;
            }
            BetterCubicChunks.LOGGER.warn(
                    "A column-remembering density disagrees with the plain one; using the plain one");
            return plain;
        } catch (final RuntimeException e) {
            BetterCubicChunks.LOGGER.warn("Could not build a column-remembering density; using the plain one", e);
            return plain;
        }
    }

    private static boolean sameValues(final DensityFunction plain, final DensityFunction cached) {
        long seed = 7146057691288625177L;
        for (int column = 0; column < VERIFY_COLUMNS; ++column) {
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            // seal >> 40 leaves a signed 24-bit value in [-8388608, 8388607], so x falls in
            // (-200000, 200000); for example 8388607 % 200000 gives 188607, and negative values
            // stay negative.
            final int x = (int) (seed >> 40) % 200000;
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            final int z = (int) (seed >> 40) % 200000;

            for (final int y : PROBE_YS) {
                final DensityFunction.SinglePointContext context = new DensityFunction.SinglePointContext(x, y, z);
                // Comparing raw bits is stricter than ==: 0.0 and -0.0 count as different, and a
                // NaN only matches the same NaN bit pattern.
                if (Double.doubleToRawLongBits(plain.compute(context)) != Double.doubleToRawLongBits(
                        cached.compute(context))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean matches(final Climate.Sampler plain, final Climate.Sampler cached) {
        long seed = 0x2545F4914F6CDD1DL;
        for (int column = 0; column < VERIFY_COLUMNS; ++column) {
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            final int x = (int) (seed >> 40) % 200000;
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            final int z = (int) (seed >> 40) % 200000;

            for (int sample = 0; sample < VERIFY_HEIGHTS; ++sample) {
                seed = seed * 6364136223846793005L + 1442695040888963407L;
                // Each column is sampled at 4 heights drawn from (-4000, 4000), not at the fixed
                // probe rows.
                final int y = (int) (seed >> 40) % 4000;

                if (!plain.sample(x, y, z).equals(cached.sample(x, y, z))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Rewrites the trees one-shot, and is then thrown away. */
    private static final class Builder {
        /**
         * Each thread gets its own table, so Memo lookups need no locking, and Memos from
         * different builders never share slots.
         */
        private final ThreadLocal<Table> tables = new ThreadLocal<>();
        /**
         * Keyed by the original node, so a node reached again during the walk gets the same
         * rewritten node and no second slot.
         */
        private final Map<DensityFunction, DensityFunction> rewritten = new HashMap<>();
        private int slots;
        private boolean sealed;

        /**
         * Fixes the table size to the slots in use and drops this thread's
         * table, which was sized before the count was known.
         */
        void seal() {
            this.sealed = true;
            this.tables.remove();
        }

        DensityFunction rewrite(final DensityFunction function) {
            final DensityFunction mapped = function.mapAll(this::visit);
            // mapAll hands visit the nodes of the tree, so the root is handled here; when visit
            // already turned it into a Memo it is not wrapped again.
            return mapped instanceof Memo ? mapped : this.memoIfFlat(mapped, mapped);
        }

        private DensityFunction visit(final DensityFunction function) {
            final DensityFunction known = this.rewritten.get(function);
            if (known != null) {
                return known;
            }

            DensityFunction result = function;
            if (function instanceof DensityFunctions.HolderHolder holder) {
                // see through the registry holder
                result = holder.function().value();
            } else if (function instanceof DensityFunctions.MarkerOrMarked marker) {
                final DensityFunction content = marker.wrapped();
                // markers are unwrapped; only per-column caches are remembered by column
                result = isTwoDimensional(marker) && !(content instanceof Memo)
                        ? this.memoIfFlat(content, content) : content;
            }

            this.rewritten.put(function, result);
            return result;
        }

        private static boolean isTwoDimensional(final DensityFunctions.MarkerOrMarked marker) {
            final Object type = marker.type();
            // Marker types that are not StringRepresentable get an empty name and are never
            // candidates.
            final String name = type instanceof StringRepresentable named ? named.getSerializedName() : "";
            return name.equals("flat_cache") || name.equals("cache_2d");
        }

        private DensityFunction memoIfFlat(final DensityFunction function, final DensityFunction probe) {
            // The fill mask is one long, so after 64 slots every later candidate is left
            // unwrapped.
            if (this.slots >= MAX_SLOTS || !ignoresHeight(probe)) {
                return function;
            }
            // Slots are numbered 0, 1, 2, … in the order candidates pass the probe, and that
            // number picks both the mask bit and the value's place in a table entry.
            return new Memo(function, this.slots++, this);
        }

        /** Whether the function gives the same value at every probe height, at distant places. */
        private static boolean ignoresHeight(final DensityFunction function) {
            long seed = 0x5DEECE66DL;
            for (int column = 0; column < PROBE_COLUMNS; ++column) {
                seed = seed * 6364136223846793005L + 1442695040888963407L;
                // The same step as in sameValues, but x and z fall in (-30000, 30000).
                final int x = (int) (seed >> 40) % 30000;
                seed = seed * 6364136223846793005L + 1442695040888963407L;
                final int z = (int) (seed >> 40) % 30000;

                // Every other probe height must give exactly the bits of the value at y = -16000,
                // or the function counts as height-dependent.
                final long first = Double.doubleToRawLongBits(function.compute(
                        new DensityFunction.SinglePointContext(x, PROBE_YS[0], z)));
                for (int i = 1; i < PROBE_YS.length; ++i) {
                    if (Double.doubleToRawLongBits(function.compute(
                            new DensityFunction.SinglePointContext(x, PROBE_YS[i], z))) != first) {
                        return false;
                    }
                }
            }
            return true;
        }

        Table table() {
            Table table = this.tables.get();
            if (table == null) {
                // Before seal the slot count is still growing, so the table is made at 64 slots to
                // fit any slot; after it, 5 slots would give a values array of 4096 × 5 = 20480
                // doubles.
                table = new Table(this.sealed ? this.slots : MAX_SLOTS);
                this.tables.set(table);
            }
            return table;
        }
    }

    /** A direct-mapped cache from a column to the remembered value of every slot. */
    private static final class Table {
        private final int slots;
        private final long[] keys = new long[TABLE_SIZE];
        private final long[] filled = new long[TABLE_SIZE];
        private final double[] values;

        Table(final int slots) {
            this.slots = Math.max(1, slots);
            this.values = new double[TABLE_SIZE * this.slots];
        }

        double get(final Memo memo, final DensityFunction.FunctionContext context) {
            // X goes in the high 32 bits and Z in the low 32; the mask stops a negative Z from
            // sign-extending over X, so x = 1, z = -1 gives 0x00000001FFFFFFFF.
            final long key = (long) context.blockX() << 32 | context.blockZ() & 0xFFFFFFFFL;
            // The unsigned shift keeps the top 12 bits of the product, giving an index from 0 to
            // 4095.
            final int index = (int) (key * -7046029254386353131L >>> (64 - TABLE_BITS));
            final long bit = 1L << memo.slot;

            // A hit needs both the same column and this slot's bit; values other slots filled for
            // the column do not count.
            if (this.keys[index] == key && (this.filled[index] & bit) != 0) {
                return this.values[index * this.slots + memo.slot];
            }

            // The wrapped function may contain Memos of its own that write this same table, so the
            // key is checked only after computing, against whatever those nested calls left in the
            // entry.
            final double value = memo.wrapped.compute(context);
            if (this.keys[index] != key) {
                // a new column invalidates whatever the entry still remembered
                this.keys[index] = key;
                // Clearing the mask drops every value of the previous column at once, since a
                // different column has taken the entry.
                this.filled[index] = 0;
            }
            this.filled[index] |= bit;
            this.values[index * this.slots + memo.slot] = value;
            return value;
        }
    }

    /**
     * A density function that answers from its builder's per-thread table,
     * computing the wrapped function on a miss.
     */
    private static final class Memo implements DensityFunction {
        private final DensityFunction wrapped;
        private final int slot;
        private final Builder owner;

        Memo(final DensityFunction wrapped, final int slot, final Builder owner) {
            this.wrapped = wrapped;
            this.slot = slot;
            this.owner = owner;
        }

        @Override
        public double compute(final FunctionContext context) {
            return this.owner.table().get(this, context);
        }

        public void fillArray(final double[] array, final ContextProvider contextProvider) {
            // Each point is filled through compute, so array filling goes through the table too.
            contextProvider.fillAllDirectly(array, this);
        }

        @Override
        public DensityFunction mapAll(final Visitor visitor) {
            // Mapping a Memo gives the mapping of its wrapped function, so a tree mapped again
            // loses its Memos; this is why rewrite checks for a Memo only after mapAll.
            return this.wrapped.mapAll(visitor);
        }

        @Override
        public double minValue() {
            return this.wrapped.minValue();
        }

        @Override
        public double maxValue() {
            return this.wrapped.maxValue();
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            // A Memo serializes as its wrapped function, so the remembering never reaches encoded
            // data.
            return this.wrapped.codec();
        }
    }
}
