package dev.galvimex.bettercubicchunks.api;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The surface a generator projects for the flatmap LOD: a fast stand-in for a generated or disk chunk, answered
 * column by column.
 */
public interface LodSurfaceSource {

    /**
     * One answered column. The layer and gap arrays read bottom-up.
     */
    final class Column {
        /** Block height of the column's ground. */
        public int ground;
        /** Cover block on top of the ground, or {@code null}. */
        @Nullable
        public BlockState cover;
        /** Block height of the water above the ground. */
        public int water;
        /** Biome at the top. */
        @Nullable
        public Holder<Biome> biome;
        /** Whether the column lies outside. */
        public boolean outside;
        /** Surface block of {@link #ground}. */
        @Nullable
        public BlockState top;
        /** Whether {@link #top} is frozen, or {@code null} when unreported. */
        @Nullable
        public Boolean frozen;
        /** The surface shrub's trunk value. */
        public int trunk;
        /** The surface shrub's canopy value. */
        public int canopy;
        /** The shrub's trunk block, {@code null} when unreported. */
        @Nullable
        public BlockState trunkBlock;
        /** The shrub's leaf block, {@code null} when unreported. */
        @Nullable
        public BlockState canopyBlock;
        /** The block of the cap row over the trunk, or {@code null}. */
        @Nullable
        public BlockState canopyCap;
        /** Whether the canopy spans more than this column. */
        public boolean canopySpans;
        /** Skin height, {@code -1} when there is none. */
        public int skin = -1;
        /** Gap floors, bottom-up, with their blocks and sky depths in the parallel arrays. */
        public int @Nullable [] gaps;
        public BlockState @Nullable [] gapBlocks;
        public int @Nullable [] gapSky;
        /** Extra layer tops above the ground, bottom-up, parallel to {@link #layerBlocks}. */
        public int @Nullable [] layerTops;
        public BlockState @Nullable [] layerBlocks;
        /** Tint of the top, {@code -1} when there is none. */
        public int topTint = -1;
        /** Parallel tint of each gap block. */
        public int @Nullable [] gapTints;
        /** Whether each gap holds water. */
        public boolean @Nullable [] gapWater;
        /** Parallel tint of each layer. */
        public int @Nullable [] layerTints;
    }

    /**
     * Fills {@code out} with the column at the given position and detail; returns whether the column was answered.
     */
    boolean lodColumn(int blockX, int blockZ, int detail, Column out);

    /** The epoch of this source's answers; {@code 0} by default. */
    default long lodEpoch() {
        return 0;
    }

    /**
     * Whether this source's answers match what full generation produces. {@code false} by default.
     */
    default boolean lodExact() {
        return false;
    }

    /**
     * The detail up to which this source remembers generation, or {@code -1} (the default) when nothing was
     * remembered.
     */
    default int lodGeneratedDetail() {
        return -1;
    }

    /**
     * The read-ahead radius; {@code 0} (the default) disables the ahead probe. A source that overrides this
     * should also override {@link #lodAheadMemory}/{@link #lodAheadRemember}.
     */
    default int lodAheadRadius() {
        return 0;
    }

    /**
     * The memory remembered for the given chunk of {@code level}, or {@code null} when none is on file. The default
     * keeps no memory.
     */
    default byte @Nullable [] lodAheadMemory(ServerLevel level, int chunkX, int chunkZ) {
        return null;
    }

    /** Receives the memory for the given chunk of {@code level}. Does nothing by default. */
    default void lodAheadRemember(ServerLevel level, int chunkX, int chunkZ, byte[] memory) {}

    /**
     * Warms the columns of the given block rectangle at LOD {@code detail}. Best-effort; does nothing by default.
     */
    default void lodPrefetch(int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ, int detail) {}

    /**
     * Whether the current thread's column requests are made in looked-at context.
     */
    static boolean lookedAt() {
        // The flag lives in a one-element array per thread, so reading and writing it never calls
        // ThreadLocal.set; a thread that never set it reads false.
        return LookedAt.FLAG.get()[0];
    }

    /**
     * Sets the flag for the current thread only. It stays as set for every later request on this
     * thread until it is set again.
     */
    static void lookedAt(boolean now) {
        LookedAt.FLAG.get()[0] = now;
    }

    /** Holds the per-thread looked-at flag. */
    final class LookedAt {
        /**
         * withInitial gives each thread its own fresh array on first access, so threads never
         * share or see each other's flag.
         */
        private static final ThreadLocal<boolean[]> FLAG = ThreadLocal.withInitial(() -> new boolean[1]);

        private LookedAt() {}
    }

    /**
     * The generator's globe radius in blocks, or {@code <= 0} for a flat world. The default is flat.
     */
    default double lodGlobeRadius() {
        // PlanetShapes treats zero, negative and NaN radii alike as flat.
        return 0;
    }

    /**
     * A cube-sphere generator's projection parameters, or {@code null} for every other generator.
     */
    @Nullable
    default PlanetShape lodPlanetShape() {
        return null;
    }

    /** A cube sphere's projection parameters. */
    record PlanetShape(double coverageDegrees, double rounding, double turnDegrees, double centreX, double centreZ) {
        /** The wire form: comma-separated decimals. */
        public String toWire() {
            // Double's string form never contains a comma, so fromWire can split on commas. For
            // example, shape (90, 0.5, 0, 10, -20) becomes "90.0,0.5,0.0,10.0,-20.0". Large values
            // may come out as "1.0E7", which parseDouble reads back.
            return coverageDegrees + "," + rounding + "," + turnDegrees + "," + centreX + "," + centreZ;
        }

        /** The parse of {@link #toWire}, or {@code null} on malformed input. */
        public static @Nullable PlanetShape fromWire(String wire) {
            // split drops trailing empty strings, so "1,2,3,4," yields four parts and is rejected.
            // Parts beyond the fifth are ignored.
            String[] p = wire.split(",");
            if (p.length < 5) return null;
            try {
                // parseDouble also accepts surrounding whitespace, "NaN" and "Infinity", so these
                // parse into a shape rather than null.
                return new PlanetShape(
                        Double.parseDouble(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2]),
                        Double.parseDouble(p[3]), Double.parseDouble(p[4]));
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    /**
     * The height range of this source's terrain, or {@code null} when unknown.
     */
    default int @Nullable [] lodHeightRange() {
        return null;
    }

    /**
     * The extent of this source's terrain, or {@code null} when unknown.
     */
    default int @Nullable [] lodExtent() {
        return null;
    }
}
