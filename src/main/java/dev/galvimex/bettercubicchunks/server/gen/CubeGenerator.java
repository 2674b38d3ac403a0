package dev.galvimex.bettercubicchunks.server.gen;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.api.stack.GenerationStack;
import dev.galvimex.bettercubicchunks.api.stack.GenerationStacks;
import dev.galvimex.bettercubicchunks.api.stack.StackedBand;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;
import dev.galvimex.bettercubicchunks.core.CubeStatus;
import dev.galvimex.bettercubicchunks.mixin.core.accessor.NoiseBasedChunkGeneratorAccessor;
import dev.galvimex.bettercubicchunks.worldgen.ColumnClimate;
import dev.galvimex.bettercubicchunks.worldgen.FastSpline;
import dev.galvimex.bettercubicchunks.worldgen.GeneratorBands;
import dev.galvimex.bettercubicchunks.worldgen.SurfaceLevelCache;
import dev.galvimex.bettercubicchunks.worldgen.WindowBeardifier;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectLists;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;
import java.util.function.LongFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkPyramid;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.RandomSupport;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.carver.CarvingContext;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

import org.jetbrains.annotations.Nullable;

/**
 * Runs one vanilla generation stage (noise, terrain or decoration) over a
 * window of sections of one column on scratch chunks and captures the result.
 * Sections covered by stacked generation bands get their share of each stage
 * through {@link BandChunkView}s driven by the band's own generator.
 */
public final class CubeGenerator {

    private final ServerLevel level;
    private final ChunkGenerator generator;
    /** See {@link SurfaceLevelCache}. */
    private final SurfaceLevelCache surfaceLevels = new SurfaceLevelCache();
    private final RandomState randomState;
    /** The dimension's stacked generation bands, or {@code null} when it has none. */
    @Nullable
    private final GenerationStack stack;
    private final Registry<Biome> biomes;
    private final ChunkStep noiseStep;
    private final ChunkStep surfaceStep;
    private final ChunkStep featureStep;
    /** The column climate sampler used for biome fills, carving and the
     *  {@linkplain CubeScratchChunk#setBiomeFallback biome fallback}. */
    private final Climate.Sampler climate;
    private final CubeScratchChunk.BiomeLookup biomeFallback;
    /** The Y from which the noise fill is skipped, see {@link #airAboveY(ServerLevel, ChunkGenerator, RandomState)}. */
    private final int airAboveY;
    /**
     * Weak keys let an entry go once its random state is no longer used; the map is synchronized
     * because several levels may share it.
     */
    private static final Map<RandomState, Integer> AIR_ABOVE = Collections.synchronizedMap(new WeakHashMap<>());
    private static final int AIR_PROBES = 512;

    /**
     * The section-aligned Y from which the generator's band promises nothing
     * but air, verified against the terrain's final density; {@link Integer#MAX_VALUE}
     * when there is no such promise or the density contradicts it.
     */
    private static int airAboveY(ServerLevel level, ChunkGenerator generator, RandomState randomState) {
        if (generator instanceof NoiseBasedChunkGenerator noiseGenerator) {
            GeneratorBands.Band band = GeneratorBands.forSettings(noiseGenerator.generatorSettings());
            if (band != null && band.airAboveY() != Integer.MAX_VALUE) {
                // Computed once per random state and cached, including a rejection; the probing
                // runs inside computeIfAbsent, so it happens under the map's lock.
                return AIR_ABOVE.computeIfAbsent(randomState, state -> {
                    // Round up to the next section boundary.
                    int from = (band.airAboveY() + 15) & ~0xf;
                    int top = level.getMaxBuildHeight();
                    if (from >= top) {
                        return Integer.MAX_VALUE;
                    }
                    DensityFunction density = state.router().finalDensity();
                    // Deterministic pseudo-random probes; every fourth one spans
                    // the whole range above, the rest stay within 192 blocks.
                    long seed = 7640891576956012809L;
                    for (int i = 0; i < AIR_PROBES; i++) {
                        // A 64-bit linear congruential step from a fixed seed, so every server
                        // probes the same points and gets the same verdict for the same settings.
                        seed = seed * 6364136223846793005L + 1442695040888963407L;
                        // The int cast happens before the remainder and the signed shift keeps the
                        // sign, so x and z fall within -99999..99999.
                        int x = (int) (seed >> 36) % 100000;
                        seed = seed * 6364136223846793005L + 1442695040888963407L;
                        int z = (int) (seed >> 36) % 100000;
                        seed = seed * 6364136223846793005L + 1442695040888963407L;
                        int span = (i & 3) == 0 ? top - from : Math.min(top - from, 192);
                        // The unsigned shift keeps the value non-negative and span is positive
                        // because from < top, so y lies in from..from+span-1; with 500 blocks
                        // above, one probe in four covers all 500 and the rest only the lowest
                        // 192.
                        int y = from + (int) ((seed >>> 40) % span);
                        // A positive final density marks solid terrain, so one solid probe is
                        // enough to reject the band's promise for this random state.
                        if (density.compute(new DensityFunction.SinglePointContext(x, y, z)) > 0.0) {
                            BetterCubicChunks.LOGGER.warn("The generation band says nothing generates from Y {} up, but the terrain density is solid at {}, {}, {}; ignoring that (a data pack changed the noise settings without the band's air_above_y)",
                                    band.airAboveY(), x, y, z);
                            return Integer.MAX_VALUE;
                        }
                    }
                    return from;
                });
            }
            // A band without a promise returns here uncached, as does a generator no band claims.
            return Integer.MAX_VALUE;
        }
        return Integer.MAX_VALUE;
    }

    public CubeGenerator(ServerLevel level) {
        this.level = level;
        this.generator = level.getChunkSource().getGenerator();
        this.randomState = level.getChunkSource().randomState();
        this.biomes = level.registryAccess().registryOrThrow(Registries.BIOME);
        var pyramid = ChunkPyramid.GENERATION_PYRAMID;
        this.noiseStep = pyramid.getStepTo(ChunkStatus.NOISE);
        this.surfaceStep = pyramid.getStepTo(ChunkStatus.SURFACE);
        this.featureStep = pyramid.getStepTo(ChunkStatus.FEATURES);
        FastSpline.install(this.randomState);
        this.climate = ColumnClimate.sampler(this.randomState);
        // Computed after the random state is set, and cached per random state across levels that
        // share it.
        this.airAboveY = airAboveY(level, this.generator, this.randomState);
        // The fallback reads the climate sampler when called, so it follows the sampler built
        // above.
        this.biomeFallback = (x, y, z) -> this.generator.getBiomeSource().getNoiseBiome(x, y, z, this.climate);
        this.stack = GenerationStacks.of(level);
    }

    /** The underlying chunk generator. */
    public ChunkGenerator generator() {
        return this.generator;
    }

    /** The climate sampler shared by generation and biome lookups. */
    public Climate.Sampler climate() {
        return this.climate;
    }

    /** The generation stages, in the order they run. */
    public enum Stage { NOISE, TERRAIN, DECORATE }

    /**
     * How many sections above a decoration run its window also covers, so
     * features may reach into them; at least 1, configurable through the
     * {@code bcc.decorationReachAbove} system property.
     */
    public static final int DECORATION_REACH_ABOVE =
            Math.max(1, Integer.getInteger("bcc.decorationReachAbove", 3));
    /** How many sections below a decoration run its window also covers. */
    public static final int DECORATION_REACH_BELOW = 1;

    /**
     * A {@linkplain #prepare prepared} per-column stage: the scratch chunks and
     * window it runs on, ready for {@link #run}.
     */
    public static final class Prepared {
        final Stage stage;
        final ChunkAccess column;
        final int sectionY;
        /** For {@link Stage#DECORATE}: the highest section decorated in this
         * run, else {@link #sectionY}. */
        final int maxSectionY;
        final CubeGenWindow window;
        final Long2ObjectMap<CubeScratchChunk> scratches;
        final CubeScratchChunk center;
        /**
         * Whether the column is generated on its own: the noise pass fills
         * biomes through the generator's own biome pass, missing neighbour
         * columns are not reported, and carvers are skipped.
         */
        final boolean standalone;
        /** For a standalone decoration, the column outside the 3x3 that
         * features resolve against; {@code null} otherwise. */
        @Nullable
        final ChunkAccess outside;

        private Prepared(Stage stage, ChunkAccess column, int sectionY,
                         CubeGenWindow window, Long2ObjectMap<CubeScratchChunk> scratches,
                         CubeScratchChunk center, boolean standalone) {
            this(stage, column, sectionY, sectionY, window, scratches, center, standalone, null);
        }

        private Prepared(Stage stage, ChunkAccess column, int sectionY, int maxSectionY,
                         CubeGenWindow window, Long2ObjectMap<CubeScratchChunk> scratches,
                         CubeScratchChunk center, boolean standalone,
                         @Nullable ChunkAccess outside) {
            this.stage = stage;
            this.column = column;
            this.sectionY = sectionY;
            this.maxSectionY = maxSectionY;
            this.window = window;
            this.scratches = scratches;
            this.center = center;
            this.standalone = standalone;
            this.outside = outside;
        }

        public Stage stage() { return this.stage; }
    }

    /**
     * Prepares a per-column stage on a single-section window.
     */
    public Prepared prepare(Stage stage, ChunkAccess column, int sectionY) {
        return prepare(stage, column, CubeGenWindow.single(sectionY));
    }

    /**
     * Prepares a per-column stage over a multi-section window. Decoration
     * needs the neighbouring columns and goes through {@link #prepareDecorated}.
     */
    public Prepared prepare(Stage stage, ChunkAccess column, CubeGenWindow window) {
        return prepare(stage, column, window, false);
    }

    /**
     * {@link #prepare(Stage, ChunkAccess, CubeGenWindow)} with the
     * {@linkplain Prepared#standalone standalone} flag spelled out.
     */
    public Prepared prepare(Stage stage, ChunkAccess column, CubeGenWindow window, boolean standalone) {
        // Decoration needs the 3x3 of columns that only prepareDecorated builds.
        if (stage == Stage.DECORATE) {
            throw new IllegalArgumentException("Decoration needs the neighbourhood; use prepareDecorated");
        }
        var scratch = new CubeScratchChunk(column, this.level, this.biomes, window,
                stage == Stage.NOISE ? ChunkStatus.BIOMES : ChunkStatus.SURFACE);
        scratch.setBiomeFallback(this.biomeFallback);
        scratch.setSurfaceLevels(this.surfaceLevels);
        var scratches = new Long2ObjectOpenHashMap<CubeScratchChunk>();
        // Only the center is in the map, so a non-standalone run may report its neighbour columns
        // as missing.
        scratches.put(column.getPos().toLong(), scratch);
        return new Prepared(stage, column, window.minSectionY(), window, scratches, scratch, standalone);
    }

    /**
     * Prepares a decoration of the center column's single section, with the
     * 3x3 of neighbouring columns that {@code neighbours} supplies; missing
     * neighbours are left out.
     */
    public Prepared prepareDecorated(ChunkAccess column, int sectionY, LongFunction<ChunkAccess> neighbours) {
        return prepareDecorated(column, sectionY, neighbours, null);
    }

    /** {@link #prepareDecorated(ChunkAccess, int, LongFunction)} with the
     * {@linkplain Prepared#outside outside} column of a standalone decoration. */
    public Prepared prepareDecorated(ChunkAccess column, int sectionY, LongFunction<ChunkAccess> neighbours,
                                     @Nullable ChunkAccess outside) {
        return prepareDecorated(column, sectionY, sectionY, neighbours, outside);
    }

    /**
     * As {@link #prepareDecorated(ChunkAccess, int, LongFunction)}, decorating
     * the sections {@code sectionY..maxSectionY} in one run. The window
     * reaches {@link #DECORATION_REACH_BELOW} below and
     * {@link #DECORATION_REACH_ABOVE} above them, clamped to the level.
     */
    public Prepared prepareDecorated(ChunkAccess column, int sectionY, int maxSectionY,
                                     LongFunction<ChunkAccess> neighbours, @Nullable ChunkAccess outside) {
        // Decorating sections 4..6 with a reach of 3 above covers 3..9 before clamping to the
        // level's build range.
        var window = new CubeGenWindow(sectionY - DECORATION_REACH_BELOW,
                maxSectionY + DECORATION_REACH_ABOVE).clampTo(this.level);
        var centerPos = column.getPos();
        var scratches = new Long2ObjectOpenHashMap<CubeScratchChunk>();
        CubeScratchChunk center = null;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                long key = ChunkPos.asLong(centerPos.x + dx, centerPos.z + dz);
                // The center always comes from column; neighbours is asked only for the eight
                // columns around it and may return null.
                var neighbour = dx == 0 && dz == 0 ? column : neighbours.apply(key);
                if (neighbour != null) {
                    var scratch = new CubeScratchChunk(neighbour, this.level, this.biomes, window, ChunkStatus.FEATURES);
                    scratch.setBiomeFallback(this.biomeFallback);
                    scratch.setSurfaceLevels(this.surfaceLevels);
                    scratches.put(key, scratch);
                    if (dx == 0 && dz == 0) {
                        center = scratch;
                    }
                }
            }
        }
        if (center == null) {
            throw new IllegalStateException("Center column missing for decoration of " + centerPos);
        }
        // A decoration is standalone exactly when an outside column is given.
        return new Prepared(Stage.DECORATE, column, sectionY, maxSectionY, window, scratches, center, outside != null, outside);
    }

    /**
     * The range of the {@linkplain NoiseChunk#preliminarySurfaceLevel
     * preliminary surface} over a 5x5 grid of the column, without generating
     * it; {@code null} when no {@linkplain GeneratorBands band} claims the
     * generator or a sample has no surface.
     */
    @Nullable
    public int[] preliminarySurfaceRange(ChunkAccess column, int probeSectionY) {
        if (this.generator instanceof NoiseBasedChunkGenerator noiseGenerator
                && GeneratorBands.forSettings(noiseGenerator.generatorSettings()) != null) {
            CubeScratchChunk probe = new CubeScratchChunk(column, this.level, this.biomes,
                    CubeGenWindow.single(probeSectionY), ChunkStatus.BIOMES);
            probe.setSurfaceLevels(this.surfaceLevels);
            // An empty beardifier keeps structures from shifting the probed surface.
            NoiseChunk noise = NoiseChunk.forChunk(probe, this.randomState,
                    new Beardifier(ObjectLists.<Beardifier.Rigid>emptyList().iterator(),
                            ObjectLists.<JigsawJunction>emptyList().iterator()),
                    noiseGenerator.generatorSettings().value(),
                    ((NoiseBasedChunkGeneratorAccessor) noiseGenerator).bcc$globalFluidPicker().get(),
                    Blender.empty());
            int minX = column.getPos().getMinBlockX();
            int minZ = column.getPos().getMinBlockZ();
            int lo = Integer.MAX_VALUE;
            int hi = Integer.MIN_VALUE;
            // Steps of 4 from 0 to 16 give 5 by 5 samples, including the first blocks of the next
            // columns east and south.
            for (int dx = 0; dx <= 16; dx += 4) {
                for (int dz = 0; dz <= 16; dz += 4) {
                    int y = noise.preliminarySurfaceLevel(minX + dx, minZ + dz);
                    // These sentinel values mean no surface was found, and then no range is given
                    // at all.
                    if (y == Integer.MAX_VALUE || y == Integer.MIN_VALUE) {
                        return null;
                    }
                    lo = Math.min(lo, y);
                    hi = Math.max(hi, y);
                }
            }
            return new int[]{lo, hi};
        }
        return null;
    }

    private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();
    /**
     * Decided once when the class loads; a pass timed on one clock is never compared with the
     * other.
     */
    private static final boolean CPU_CLOCK = THREADS.isCurrentThreadCpuTimeSupported();

    /** Thread CPU time where supported, wall time otherwise. */
    private static long passClock() {
        return CPU_CLOCK ? THREADS.getCurrentThreadCpuTime() : System.nanoTime();
    }

    /**
     * Runs a {@linkplain #prepare prepared} per-column stage against the
     * level and returns its captured result.
     */
    public CubeGenResult run(Prepared prepared) {
        return switch (prepared.stage) {
            case NOISE -> generateNoise(prepared);
            case TERRAIN -> generateTerrain(prepared);
            case DECORATE -> generateDecorated(prepared);
        };
    }

    /** The stacked band covering a section Y, or {@code null} when there is none. */
    @Nullable
    public StackedBand bandAtSection(int sectionY) {
        return this.stack == null ? null : this.stack.bandAtSectionY(sectionY);
    }

    /**
     * The longest decoration run in a band that still leaves
     * {@link #DECORATION_REACH_ABOVE} sections below the band's top; at
     * least one section.
     */
    public static int maxRunInBand(StackedBand band) {
        int sections = band.maxSectionY() - band.minSectionY() + 1;
        // This equals sections minus the reach; a 16-section band allows runs of 13 with a reach
        // of 3, and a band of 3 sections or fewer still allows 1.
        return Math.max(1, sections - DECORATION_REACH_ABOVE - DECORATION_REACH_BELOW + 1);
    }

    /**
     * The part of a window that one stacked band covers, in world sections.
     */
    private record BandRun(StackedBand band, CubeGenWindow worldWindow) {
        /** {@link #worldWindow} in the band's own section numbering. */
        CubeGenWindow bandWindow() {
            // A world window 20..23 in a band offset by 16 sections becomes 4..7.
            int offset = this.band.offsetSections();
            return new CubeGenWindow(this.worldWindow.minSectionY() - offset,
                    this.worldWindow.maxSectionY() - offset);
        }
    }

    /**
     * Cuts the window into the parts each stacked band covers; empty when the
     * dimension has no stack or no band meets the window.
     */
    private List<BandRun> bandRuns(CubeGenWindow window) {
        if (this.stack == null) {
            return List.of();
        }
        List<BandRun> runs = null;
        for (var band : this.stack.bands()) {
            // The run is the overlap of the window and the band; bands that miss the window add
            // nothing.
            int min = Math.max(window.minSectionY(), band.minSectionY());
            int max = Math.min(window.maxSectionY(), band.maxSectionY());
            if (min <= max) {
                if (runs == null) {
                    runs = new ArrayList<>(2);
                }
                runs.add(new BandRun(band, new CubeGenWindow(min, max)));
            }
        }
        return runs == null ? List.of() : runs;
    }

    /**
     * The part of the window left to the level's own generator once the band
     * runs touching its ends are trimmed off; {@code null} when nothing is left.
     */
    @Nullable
    private static CubeGenWindow baseWindow(CubeGenWindow window, List<BandRun> runs) {
        // Only runs that reach the current ends are trimmed; a band inside the window leaves the
        // window spanning it. Window 0..9 with bands 0..3 and 8..12 leaves 4..7.
        int min = window.minSectionY();
        int max = window.maxSectionY();
        for (var cut : runs) {
            var covered = cut.worldWindow();
            if (covered.minSectionY() <= min) {
                min = Math.max(min, covered.maxSectionY() + 1);
            }
            if (covered.maxSectionY() >= max) {
                max = Math.min(max, covered.minSectionY() - 1);
            }
        }
        // A band covering the whole window leaves min above max, hence null.
        return min <= max ? new CubeGenWindow(min, max) : null;
    }

    /** An empty window (min above max), for passes with no sections of their own. */
    private static final CubeGenWindow NO_CUBES = new CubeGenWindow(1, 0);

    /** A noise chunk over a band view's generation height, with the chunk's structure beardifier. */
    private static NoiseChunk bandNoiseChunk(BandChunkView view,
                                             NoiseBasedChunkGenerator noise, RandomState randomState,
                                             StructureManager structureManager) {
        var settings = noise.generatorSettings().value();
        var noiseSettings = settings.noiseSettings().clampToHeightAccessor(view.getHeightAccessorForGeneration());
        var pos = view.getPos();
        // The number of horizontal cells per chunk; a cell width of 4 gives 4.
        return new NoiseChunk(16 / noiseSettings.getCellWidth(), randomState,
                pos.getMinBlockX(), pos.getMinBlockZ(), noiseSettings,
                Beardifier.forStructuresInChunk(structureManager, pos),
                settings, ((NoiseBasedChunkGeneratorAccessor) noise).bcc$globalFluidPicker().get(), Blender.empty());
    }

    /** Whether every section of the window is missing or holds only air. */
    private static boolean isAir(CubeScratchChunk scratch, CubeGenWindow window) {
        for (int sectionY = window.minSectionY(); sectionY <= window.maxSectionY(); sectionY++) {
            // A missing overlay section counts as air.
            LevelChunkSection section = scratch.overlaySection(scratch.getSectionIndexFromSectionY(sectionY));
            if (section != null && !section.hasOnlyAir()) {
                return false;
            }
        }
        return true;
    }

    private CubeGenResult generateNoise(Prepared prepared) {
        long start = passClock();
        var scratch = prepared.center;
        var window = prepared.window;
        var runs = bandRuns(window);
        // The level's generator only fills the sections no band covers.
        var baseWindow = runs.isEmpty() ? window : baseWindow(window, runs);
        if (!runs.isEmpty()) {
            // The scratch is narrowed only when bands exist; when they cover everything, the empty
            // window keeps the base generator from writing any section.
            scratch.setGenerationWindow(baseWindow == null ? NO_CUBES : baseWindow);
        }
        var region = new CubeGenRegion(this.level, scratch, prepared.scratches, this.noiseStep, 0);
        region.setQuietMissingColumns(prepared.standalone);
        var structureManager = this.level.structureManager().forWorldGenRegion(region);
        if (baseWindow != null) {
            // Standalone columns take biomes from the generator's own biome pass; the others use
            // the column climate, as carving and the fallback do.
            if (prepared.standalone && this.generator instanceof NoiseBasedChunkGenerator noisy) {
                ((NoiseBasedChunkGeneratorAccessor) noisy).bcc$doCreateBiomes(Blender.empty(),
                        this.randomState, structureManager, scratch);
            } else {
                scratch.fillBiomesFromNoise(this.generator.getBiomeSource(), this.climate);
            }
        }
        // BIOMES is set even when bands cover the whole window, so the band passes below start
        // from a chunk past its biome step.
        scratch.setPersistedStatus(ChunkStatus.BIOMES);
        if (baseWindow != null) {
            if (this.generator instanceof NoiseBasedChunkGenerator noisy) {
                var noiseSettings = noisy.generatorSettings().value().noiseSettings()
                        .clampToHeightAccessor(baseWindow);
                int cellHeight = noiseSettings.getCellHeight();
                // floorDiv rounds negative heights down: minY -60 with cell height 8 gives cell
                // -8, not -7; minY -64 and height 384 give cells -8 and 48.
                int minCellY = Mth.floorDiv(noiseSettings.minY(), cellHeight);
                int cellCount = Mth.floorDiv(noiseSettings.height(), cellHeight);
                // Nothing generates from airAboveY up, so such windows are left empty.
                if (cellCount > 0 && baseWindow.getMinBuildHeight() < this.airAboveY) {
                    ((NoiseBasedChunkGeneratorAccessor) noisy).bcc$doFill(Blender.empty(),
                            structureManager, this.randomState, scratch, minCellY, cellCount);
                }
            } else {
                // join blocks this thread until the generator's fill is complete.
                this.generator.fillFromNoise(Blender.empty(), this.randomState, structureManager, scratch).join();
            }
        }
        // Band fills run after the base fill, each on its own view of the same center scratch.
        for (var cut : runs) {
            bandNoise(prepared, cut);
        }
        scratch.setPersistedStatus(ChunkStatus.NOISE);
        var result = new CubeGenResult(prepared.column.getPos().toLong(),
                window.minSectionY(), window.maxSectionY(), CubeStatus.NOISE);
        result.capture(scratch, true, this.level.registryAccess());
        // The time includes the band passes and is thread CPU time where the JVM supports it.
        result.generationNanos = passClock() - start;
        return result;
    }

    /**
     * The noise pass of one band run: biomes and noise fill from the band's
     * generator on a band view of the center scratch.
     */
    private void bandNoise(Prepared prepared, BandRun run) {
        StackedBand band = run.band();
        var center = prepared.center;
        var centerView = BandChunkView.forPass(center, band, run.bandWindow(), this.level.registryAccess());
        var views = new Long2ObjectOpenHashMap<BandChunkView>();
        views.put(center.getPos().toLong(), centerView);
        var region = new CubeGenRegion(this.level, centerView, views, this.noiseStep, 0, band);
        region.setQuietMissingColumns(prepared.standalone);
        var structureManager = this.level.structureManager().forWorldGenRegion(region);
        centerView.fillBiomesFromNoise(band.generator().getBiomeSource(), band.columnSampler());
        centerView.setPersistedStatus(ChunkStatus.BIOMES);
        if (band.generator() instanceof NoiseBasedChunkGenerator noise) {
            var noiseSettings = noise.generatorSettings().value().noiseSettings()
                    .clampToHeightAccessor(centerView.getHeightAccessorForGeneration());
            int cellHeight = noiseSettings.getCellHeight();
            int minCellY = Mth.floorDiv(noiseSettings.minY(), cellHeight);
            int cellCount = Mth.floorDiv(noiseSettings.height(), cellHeight);
            // No cells means the band's noise does not reach this view, so the fill is skipped
            // while the biomes are still kept.
            if (cellCount > 0) {
                // The view's noise chunk is created first, over the view's height and with this
                // chunk's structure beardifier, before the band fill runs.
                centerView.getOrCreateNoiseChunk(chunk -> bandNoiseChunk(
                        centerView, noise, band.randomState(), structureManager));
                ((NoiseBasedChunkGeneratorAccessor) noise).bcc$doFill(Blender.empty(),
                        structureManager, band.randomState(), centerView, minCellY, cellCount);
            }
        } else {
            band.generator().fillFromNoise(Blender.empty(), band.randomState(),
                    structureManager, centerView).join();
        }
        centerView.setPersistedStatus(ChunkStatus.NOISE);
    }

    private CubeGenResult generateTerrain(Prepared prepared) {
        long start = passClock();
        var scratch = prepared.center;
        var window = prepared.window;
        var runs = bandRuns(window);
        var baseWindow = runs.isEmpty() ? window : baseWindow(window, runs);
        if (!runs.isEmpty()) {
            scratch.setGenerationWindow(baseWindow == null ? NO_CUBES : baseWindow);
        }
        var region = new CubeGenRegion(this.level, scratch, prepared.scratches, this.surfaceStep, 0);
        region.setQuietMissingColumns(prepared.standalone);
        var structureManager = this.level.structureManager().forWorldGenRegion(region);
        if (baseWindow != null) {
            // An all-air window skips its surface unless a biome can build above the terrain, and
            // it is never carved.
            boolean airColumn = isAir(scratch, baseWindow);
            if (!airColumn || surfaceBuildsInAir(region, scratch)) {
                this.generator.buildSurface(region, structureManager, this.randomState, scratch);
            }
            // Standalone columns and all-air windows are not carved.
            if (!prepared.standalone && !airColumn) {
                applyCarvers(region, scratch, structureManager, GenerationStep.Carving.AIR);
            }
        }
        scratch.setPersistedStatus(ChunkStatus.SURFACE);
        for (var cut : runs) {
            bandTerrain(prepared, cut);
        }
        // CARVERS is set only after every band run has carved its view.
        scratch.setPersistedStatus(ChunkStatus.CARVERS);
        var result = new CubeGenResult(prepared.column.getPos().toLong(),
                prepared.window.minSectionY(), prepared.window.maxSectionY(), CubeStatus.TERRAIN);
        result.capture(scratch, true, true, this.level.registryAccess());
        result.generationNanos = passClock() - start;
        return result;
    }

    /**
     * The surface and carver pass of one band run on a band view of the
     * center scratch.
     */
    private void bandTerrain(Prepared prepared, BandRun run) {
        StackedBand band = run.band();
        var center = prepared.center;
        var centerView = BandChunkView.forPass(center, band, run.bandWindow(), this.level.registryAccess());
        // The view is new in this pass, so it is marked as already past noise, which ran in an
        // earlier pass.
        centerView.setPersistedStatus(ChunkStatus.NOISE);
        var views = new Long2ObjectOpenHashMap<BandChunkView>();
        views.put(center.getPos().toLong(), centerView);
        var region = new CubeGenRegion(this.level, centerView, views, this.surfaceStep, 0, band);
        region.setQuietMissingColumns(prepared.standalone);
        var structureManager = this.level.structureManager().forWorldGenRegion(region);
        // Checked on the center scratch in world sections, not on the band view.
        boolean airRun = isAir(center, run.worldWindow());
        var noise = band.generator() instanceof NoiseBasedChunkGenerator gen ? gen : null;
        if (noise != null) {
            NoiseSettings noiseSettings = noise.generatorSettings().value().noiseSettings()
                    .clampToHeightAccessor(centerView.getHeightAccessorForGeneration());
            // The band's noise does not reach this window: nothing to build.
            if (noiseSettings.height() <= 0) {
                centerView.setPersistedStatus(ChunkStatus.CARVERS);
                return;
            }
            centerView.getOrCreateNoiseChunk(chunk -> bandNoiseChunk(
                    centerView, noise, band.randomState(), structureManager));
        }
        // Generators that are not noise based always build a surface, matching surfaceBuildsInAir
        // for the level's generator.
        if (!airRun || noise == null) {
            band.generator().buildSurface(region, structureManager, band.randomState(), centerView);
        }
        centerView.setPersistedStatus(ChunkStatus.SURFACE);
        if (!prepared.standalone && !airRun) {
            if (noise != null) {
                // The region serves as the vertical bounds for carving the band view.
                carve(region, centerView, run.bandWindow(), noise, band.randomState(),
                        band.columnSampler(), structureManager, GenerationStep.Carving.AIR, region,
                        chunk -> bandNoiseChunk(centerView, noise, band.randomState(),
                                structureManager));
            } else {
                band.generator().applyCarvers(region, this.level.getSeed(), band.randomState(),
                        this.level.getBiomeManager(), structureManager, centerView, GenerationStep.Carving.AIR);
            }
        }
        centerView.setPersistedStatus(ChunkStatus.CARVERS);
    }

    /**
     * Whether the surface rules may place blocks above an all-air column:
     * true when any of its columns sits in eroded badlands or a frozen ocean,
     * or when the generator is not noise based.
     */
    private boolean surfaceBuildsInAir(CubeGenRegion region, CubeScratchChunk scratch) {
        if (!(this.generator instanceof NoiseBasedChunkGenerator noiseGenerator)) {
            return true;
        }
        boolean legacySource = noiseGenerator.generatorSettings().value().useLegacyRandomSource();
        var biomeManager = region.getBiomeManager();
        var topmost = new BlockPos.MutableBlockPos();
        int ax = scratch.getPos().getMinBlockX();
        int az = scratch.getPos().getMinBlockZ();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // One block above the topmost block, where a block placed over the surface would
                // go.
                int top = scratch.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) + 1;
                // Legacy random source settings sample the biome at Y 0 instead of above the
                // surface.
                var biome = biomeManager.getBiome(topmost.set(ax + x, legacySource ? 0 : top, az + z));
                // In these biomes the surface system adds badlands pillars and icebergs above the
                // terrain, which can reach into an otherwise empty window.
                if (biome.is(Biomes.ERODED_BADLANDS)
                        || biome.is(Biomes.FROZEN_OCEAN) || biome.is(Biomes.DEEP_FROZEN_OCEAN)) {
                    return true;
                }
            }
        }
        return false;
    }

    private CubeGenResult generateDecorated(Prepared prepared) {
        long start = passClock();
        var column = prepared.column;
        int sectionY = prepared.sectionY;
        int maxSectionY = prepared.maxSectionY;
        var centerScratch = prepared.center;
        var scratches = prepared.scratches;
        var window = prepared.window;
        var runs = bandRuns(window);
        var baseWindow = runs.isEmpty() ? window : baseWindow(window, runs);
        var region = new CubeGenRegion(this.level, centerScratch, scratches, this.featureStep, 1);
        // The region owns only the decorated sections outside the bands.
        if (baseWindow == null) {
            // min above max gives the region no owned sections, so the base decoration writes none
            // of its own.
            region.setOwnerSections(1, 0);
        } else {
            // Owned sections are the decorated span that falls outside the bands; decorating 4..6
            // with a base window of 2..5 owns 4..5.
            region.setOwnerSections(
                    Math.max(sectionY, baseWindow.minSectionY()),
                    Math.min(maxSectionY, baseWindow.maxSectionY()));
        }
        if (prepared.outside != null) {
            region.setStandalone(prepared.outside);
        }
        var structureManager = this.level.structureManager().forWorldGenRegion(region);
        // The view range is narrowed only when bands exist; the empty window hides every section
        // from the base generator when bands cover all.
        for (var decorated : scratches.values()) {
            if (!runs.isEmpty()) {
                decorated.setSectionViewRange(baseWindow == null ? NO_CUBES : baseWindow);
            }
            decorated.setWindowedSectionView(true);
        }
        // The finally clause turns the windowed view off on every scratch even if a feature
        // throws, so no scratch stays windowed.
        try {
            this.generator.applyBiomeDecoration(region, centerScratch, structureManager);
        } finally {
            for (var decorated : scratches.values()) {
                decorated.setWindowedSectionView(false);
            }
        }
        for (var cut : runs) {
            // A band is decorated only over decorated sections it covers; reach sections above and
            // below are not owned by any band.
            int ownedMin = Math.max(sectionY, cut.worldWindow().minSectionY());
            int ownedMax = Math.min(maxSectionY, cut.worldWindow().maxSectionY());
            if (ownedMin <= ownedMax) {
                bandDecorate(prepared, cut, ownedMin, ownedMax);
            }
        }
        centerScratch.setPersistedStatus(ChunkStatus.FEATURES);
        var result = new CubeGenResult(column.getPos().toLong(), sectionY, maxSectionY, CubeStatus.DECORATED);
        // Spawn the column's original mobs once, in the run that holds its surface.
        var state = ((ICubicColumn) column).bcc$state();
        // Standalone decorations never spawn mobs, and the heightmap must be primed before it can
        // be read.
        if (prepared.outside == null && state != null && !state.spawnedOriginalMobs()
                && column.hasPrimedHeightmap(Heightmap.Types.WORLD_SURFACE)) {
            int columnSurface = column.getHeight(Heightmap.Types.WORLD_SURFACE, 8, 8);
            int minBuild = column.getMinBuildHeight();
            // The column's surface at local 8,8 must lie in this run's block span, so a column
            // spawns its mobs once; sections 4..6 cover Y 64..111. A surface at the build bottom
            // means nothing was placed there.
            if (columnSurface > minBuild && columnSurface >= sectionY << 4
                    && columnSurface < (maxSectionY + 1) << 4) {
                this.generator.spawnOriginalMobs(region);
                result.spawnedOriginalMobs = true;
            }
        }
        // Features may write into neighbouring columns, so every scratch of the 3x3 is captured,
        // not only the center.
        for (var scratch : scratches.values()) {
            result.capture(scratch, false, this.level.registryAccess());
        }
        result.generationNanos = passClock() - start;
        return result;
    }

    /**
     * One band's decoration of the owned sections: a {@link BandChunkView} per
     * scratch of the 3x3, decorated by the band's generator around the
     * center's view.
     */
    private void bandDecorate(Prepared prepared, BandRun run, int ownedMinSection, int ownedMaxSection) {
        var band = run.band();
        var runWindow = run.bandWindow();
        var views = new Long2ObjectOpenHashMap<BandChunkView>();
        BandChunkView centerView = null;
        for (var entry : prepared.scratches.long2ObjectEntrySet()) {
            var view = BandChunkView.forPass(entry.getValue(), band, runWindow, this.level.registryAccess());
            // Each view is marked past carving so the band's decoration may run on it.
            view.setPersistedStatus(ChunkStatus.CARVERS);
            views.put(entry.getLongKey(), view);
            if (entry.getValue() == prepared.center) {
                centerView = view;
            }
        }
        // Without the center view there is nothing to decorate around, so the band is skipped.
        if (centerView == null) {
            return;
        }
        var region = new CubeGenRegion(this.level, centerView, views, this.featureStep, 1, band);
        // The owned span is in world sections; the region works in the band's own numbering.
        int offset = band.offsetSections();
        region.setOwnerSections(ownedMinSection - offset, ownedMaxSection - offset);
        if (prepared.outside != null) {
            // The outside column is wrapped for the band as well, so features resolve it in the
            // band's numbering.
            region.setStandalone(BandChunkView.forOutside(prepared.outside, band,
                    this.biomes, this.level.registryAccess()));
        }
        var structureManager = this.level.structureManager().forWorldGenRegion(region);
        // The windowed view goes on for every view of the 3x3 and is turned off in the finally
        // clause below even on failure.
        for (var view : views.values()) {
            view.setWindowedSectionView(true);
        }
        try {
            band.generator().applyBiomeDecoration(region, centerView, structureManager);
        } finally {
            for (var view : views.values()) {
                view.setWindowedSectionView(false);
            }
        }
        // Only the center view is marked decorated; the neighbour views are discarded.
        centerView.setPersistedStatus(ChunkStatus.FEATURES);
    }

    /**
     * Carves the scratch with the level's generator; noise-based generators
     * go through {@link #carve} over the scratch's generation window.
     */
    private void applyCarvers(CubeGenRegion region, CubeScratchChunk scratch, StructureManager structureManager,
                              GenerationStep.Carving step) {
        if (this.generator instanceof NoiseBasedChunkGenerator noiseGenerator) {
            LevelHeightAccessor window = scratch.getHeightAccessorForGeneration();
            NoiseGeneratorSettings settings = noiseGenerator.generatorSettings().value();
            Aquifer.FluidPicker fluidPicker = ((NoiseBasedChunkGeneratorAccessor) noiseGenerator)
                    .bcc$globalFluidPicker().get();
            // getMaxSection is exclusive while the window is inclusive; sections 2 up to 5
            // exclusive become the window 2..4.
            carve(region, scratch, new CubeGenWindow(window.getMinSection(), window.getMaxSection() - 1),
                    noiseGenerator, this.randomState, this.climate, structureManager, step, this.level,
                    chunk -> NoiseChunk.forChunk(chunk, this.randomState,
                            WindowBeardifier.forWindow(Beardifier.forStructuresInChunk(structureManager, chunk.getPos()),
                                    window.getMinBuildHeight(), window.getMaxBuildHeight() - 1),
                            settings, fluidPicker, Blender.empty()));
            return;
        }
        this.generator.applyCarvers(region, this.level.getSeed(), this.randomState, this.level.getBiomeManager(),
                structureManager, scratch, step);
    }

    /**
     * Vanilla's carver pass over the given window, with biomes from the given
     * sampler and the noise chunk from the given factory; does nothing when
     * the window lies outside the generator's carving range.
     */
    private void carve(CubeGenRegion region, ProtoChunk chunk, CubeGenWindow carveWindow,
                       NoiseBasedChunkGenerator noiseGenerator,
                       RandomState randomState,
                       Climate.Sampler cubeBoundSampler,
                       StructureManager structureManager,
                       GenerationStep.Carving step, LevelHeightAccessor vertical,
                       Function<ChunkAccess, NoiseChunk> noiseChunkFactory) {
        BiomeSource source = noiseGenerator.getBiomeSource();
        BiomeManager biomeManager = this.level.getBiomeManager()
                .withDifferentSource((x, y, z) -> source.getNoiseBiome(x, y, z, cubeBoundSampler));
        // The starting seed never matters: setLargeFeatureSeed reseeds the random before each
        // carver is tested.
        WorldgenRandom carverRandom = new WorldgenRandom(new LegacyRandomSource(RandomSupport.generateUniqueSeed()));
        ChunkPos pos = chunk.getPos();
        // The carving range starts one block above the lower of the two bottoms; with both at -64
        // and height and depth 384 it is -63..319.
        int carveMinY = Math.max(vertical.getMinBuildHeight(), noiseGenerator.getMinY()) + 1;
        int carveMaxY = Math.max(vertical.getMinBuildHeight(), noiseGenerator.getMinY())
                + Math.min(vertical.getHeight(), noiseGenerator.getGenDepth()) - 1;
        // The window is skipped when it ends at or below the range's first block or starts above
        // its last.
        if (carveWindow.getMaxBuildHeight() <= carveMinY || carveWindow.getMinBuildHeight() > carveMaxY) {
            return;
        }
        NoiseGeneratorSettings settings = noiseGenerator.generatorSettings().value();
        NoiseChunk noiseChunk = chunk.getOrCreateNoiseChunk(noiseChunkFactory);
        Aquifer aquifer = noiseChunk.aquifer();
        CarvingContext carverContext = new CarvingContext(noiseGenerator, this.level.registryAccess(), vertical,
                noiseChunk, randomState, settings.surfaceRule());
        CarvingMask carvingMask = chunk.getOrCreateCarvingMask(step);
        // The carver biome of each source chunk is sampled at one height, 8 blocks above the
        // window bottom; a window starting at Y 64 samples block 72, quart 18.
        int quartY = QuartPos.fromBlock(carveWindow.getMinBuildHeight() + 8);
        long regionSeed = this.level.getSeed();
        // Carvers may start up to 8 chunks away and still reach this chunk, so all 17x17 source
        // chunks are tried.
        for (int x = -8; x <= 8; x++) {
            for (int z = -8; z <= 8; z++) {
                ChunkPos sourceChunk = new ChunkPos(pos.x + x, pos.z + z);
                Holder<Biome> biome = source.getNoiseBiome(
                        QuartPos.fromBlock(sourceChunk.getMinBlockX()),
                        quartY,
                        QuartPos.fromBlock(sourceChunk.getMinBlockZ()),
                        cubeBoundSampler);
                BiomeGenerationSettings biomeBaseSettings = biome.value().getGenerationSettings();
                int carverId = 0;
                for (Holder<ConfiguredWorldCarver<?>> configuredCarver : biomeBaseSettings.getCarvers(step)) {
                    ConfiguredWorldCarver<?> carver = configuredCarver.value();
                    // carverId counts every carver in the list, started or not, so each carver
                    // keeps its own seed offset; reordering a biome's carvers changes which chunks
                    // start them.
                    carverRandom.setLargeFeatureSeed(regionSeed + carverId, sourceChunk.x, sourceChunk.z);
                    if (carver.isStartChunk(carverRandom)) {
                        carver.carve(carverContext, chunk, biomeManager::getBiome, carverRandom,
                                aquifer, sourceChunk, carvingMask);
                    }
                    carverId++;
                }
            }
        }
    }
}
