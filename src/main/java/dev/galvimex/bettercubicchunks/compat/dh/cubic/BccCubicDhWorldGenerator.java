package dev.galvimex.bettercubicchunks.compat.dh.cubic;

import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiDistantGeneratorMode;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiGeneratorPlan;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGeneratorReturnType;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiCubicWorldGenerator;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.objects.data.IDhApiFullDataSource;
import com.seibel.distanthorizons.core.config.Config;
import dev.galvimex.bettercubicchunks.api.LodSurfaceSource;
import dev.galvimex.bettercubicchunks.server.gen.CubeGenWindow;
import dev.galvimex.bettercubicchunks.server.gen.CubeGenerator;
import dev.galvimex.bettercubicchunks.worldgen.ColumnClimate;
import dev.galvimex.bettercubicchunks.worldgen.GeneratorBands;
import dev.galvimex.bettercubicchunks.worldgen.PreliminarySurface;
import dev.galvimex.bettercubicchunks.worldgen.cube.CubeTerrain;
import dev.galvimex.bettercubicchunks.worldgen.cube.CubeWorldGenerator;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;

import org.jetbrains.annotations.Nullable;

/** Distant Horizons <i>cubic</i> world generator. */
public final class BccCubicDhWorldGenerator implements IDhApiCubicWorldGenerator {
    /** The live generator per level, looked up by {@link #invalidate}. */
    private static final Map<ServerLevel, BccCubicDhWorldGenerator> ACTIVE = new WeakHashMap<>();
    private final AtomicLong cacheEpoch = new AtomicLong();

    /**
     * A generated chunk column together with the cube window it was generated in; {@code rockBelow}
     * marks the blocks under that window as rock.
     */
    private record ChunkColumn(ProtoChunk column, @Nullable CubeGenWindow window, boolean decorate,
                               int @Nullable [] prelim, boolean rockBelow) {
        /**
         * Columns built this way never report rock below their window.
         */
        ChunkColumn(ProtoChunk column, @Nullable CubeGenWindow window, boolean decorate, int @Nullable [] prelim) {
            this(column, window, decorate, prelim, false);
        }

        /**
         * False for every y when no window was generated.
         */
        boolean generated(int y) {
            return window != null && window.containsBlockY(y);
        }

        /**
         * True only below the window's minimum build height, and only when rockBelow is set and a
         * window exists.
         */
        boolean rock(int y) {
            return rockBelow && window != null && y < window.getMinBuildHeight();
        }

        @Nullable
        public CubeGenWindow window() {
            return window;
        }
    }

    /**
     * Access-ordered, so get() reorders entries and every read must hold this map's lock too. It
     * keeps at most 12 areas, evicting the least recently used.
     */
    private final Map<SurfaceKey, SourceArea> sourceAreas = new LinkedHashMap<>(16, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<SurfaceKey, SourceArea> eldest) {
            return size() > 12;
        }
    };

    /**
     * Bumps the cache epoch of the level's live generator and drops its cached data overlapping the
     * given block area.
     */
    public static void invalidate(ServerLevel level, int minX, int minZ, int maxX, int maxZ) {
        BccCubicDhWorldGenerator generator;
        // WeakHashMap is not thread-safe, so the lookup holds the ACTIVE lock. The caches are
        // dropped after that lock is released.
        synchronized (ACTIVE) {
            generator = ACTIVE.get(level);
        }
        if (generator != null) {
            generator.invalidateCaches(minX, minZ, maxX, maxZ);
        }
    }

    private void invalidateCaches(int minX, int minZ, int maxX, int maxZ) {
        // The epoch is bumped before any cache is dropped.
        this.cacheEpoch.incrementAndGet();
        // The source's height range is read again, as the terrain may have changed.
        if (this.surfaceSource != null) {
            int[] range = this.surfaceSource.lodHeightRange();
            // A range is kept only if it has exactly two entries with min <= max; anything else
            // becomes null.
            this.surfaceRange = range != null && range.length == 2 && range[0] <= range[1] ? range : null;
        }
        // Only grids whose footprint overlaps the changed area are dropped.
        Predicate<SurfaceKey> hit = key -> {
            // Long arithmetic, as 64 << 12 = 262144 blocks times a large key x would overflow an
            // int. For example, detail 1 with x = 2 gives width 128 and a footprint of 256..383.
            long width = 64L << key.detail();
            long x0 = (long) key.x() * width;
            long z0 = (long) key.z() * width;
            // Inclusive overlap test on both axes. A grid that only touches the edge of the
            // changed area (x0 + width - 1 == minX) is still dropped.
            return x0 + width - 1 >= minX && x0 <= maxX
                    && z0 + width - 1 >= minZ && z0 <= maxZ;
        };
        // Each cache is locked and cleared on its own, so a reader may briefly see one cache
        // already dropped and another not yet.
        synchronized (this.sourceGrids) {
            this.sourceGrids.keySet().removeIf(hit);
        }
        synchronized (this.sourceAreas) {
            // Source areas are dropped wholesale, not filtered by footprint.
            this.sourceAreas.clear();
        }
        synchronized (this.surfaceGrids) {
            this.surfaceGrids.keySet().removeIf(hit);
        }
        synchronized (this.prelimByChunk) {
            this.prelimByChunk.keySet().removeIf(key -> {
                int cx = ChunkPos.getX(key);
                int cz = ChunkPos.getZ(key);
                // A chunk covers blocks cx*16 to cx*16+15, so cx = -1 covers -16..-1. It is
                // dropped when that span overlaps the changed area on both axes.
                return (cx << 4) + 15 >= minX && cx << 4 <= maxX
                        && (cz << 4) + 15 >= minZ && cz << 4 <= maxZ;
            });
        }
    }

    private static final int ROUGH_RUN_STEP = 32;

    private static final int ROUGH_FAR_DETAIL = 4;

    private static final int GRID_MAX_DETAIL = 1;

    private static final int ROUGH_COARSE_STEP = 32;

    private static final int ROOF_PROBE_STEP = 8;

    private static final int JAGGED_UP = 256;
    private static final int JAGGED_DOWN = 192;

    /** The largest detail level offered when surface generation is available. */
    private static final byte LARGEST_ROUGH_DETAIL = 12;

    private static final int AQUIFER_REACH_ABOVE_SURFACE = 21;

    private static final int DESCRIBED_WATER_DEPTH = 16;

    /** Entry limit of the surface and source grid caches. */
    private static final int SURFACE_CACHE_SIZE = 384;

    /** {@code -Dbcc.dhDecorate=false} turns decoration of LOD cubes off. */
    private static final boolean DECORATE_LODS =
            !"false".equals(System.getProperty("bcc.dhDecorate"));

    private static final int MAX_DECORATED_CUBES = 6;

    private static final AtomicBoolean DECORATE_FAILURE_LOGGED = new AtomicBoolean();

    private static final AtomicBoolean NO_DENSITY_LOGGED = new AtomicBoolean();

    /** {@code -Dbcc.dhSourceChunks=false} turns the use of source chunks off. */
    private static final boolean SOURCE_CHUNKS = !"false".equals(System.getProperty("bcc.dhSourceChunks"));
    /** Highest detail level served from source chunks, clamped to 0..3. */
    private static final int SOURCE_CHUNKS_MAX_DETAIL = Math.max(0,
            Math.min(3, Integer.getInteger("bcc.dhSourceChunksMaxDetail", 2)));
    /** Ring of extra chunks around a source area, clamped to 0..2. */
    private static final int SOURCE_RING = Math.max(0,
            Math.min(2, Integer.getInteger("bcc.dhSourceRing", 1)));
    /**
     * Height in blocks: the decoration reach above plus the cube itself, 16 blocks per cube.
     */
    private static final int SOURCE_REACH_UP = 16 * (CubeGenerator.DECORATION_REACH_ABOVE + 1);
    private static final int SOURCE_RANGE_SLACK = 8;
    /**
     * Boolean.getBoolean is true only when the property equals "true", ignoring case; unset means
     * off.
     */
    private static final boolean SOURCE_CHUNKS_LOG = Boolean.getBoolean("bcc.dhSourceChunksLog");
    private static final AtomicBoolean SOURCE_CHUNKS_FAILURE_LOGGED = new AtomicBoolean();

    private final ServerLevel level;
    private final IDhApiLevelWrapper levelWrapper;
    private final CubeGenerator generator;
    private final Registry<Biome> biomes;
    private final BlockState lodFill;
    private final BlockState waterState;
    private final BlockState air = Blocks.AIR.defaultBlockState();

    /** The terrain of the level's {@link CubeWorldGenerator}, if it is one and knows it; null otherwise. */
    @Nullable
    private final CubeTerrain cubeTerrain;

    private final Holder<Biome> defaultBiome;
    private final int seaLevel;
    private final int cellHeight;
    private final int cellWidth;

    /** Whether the generator's settings define a terrain band. */
    private final boolean hasBand;

    private final int levelMin;
    private final int levelMax;
    private final int terrainMin;
    private final int terrainMax;
    private final int skyMin;
    private final int skyMax;
    @Nullable
    private final RandomState randomState;
    @Nullable
    private final DensityFunction initialDensity;

    @Nullable
    private final PreliminarySurface surfaceSearch;

    @Nullable
    private final DensityFunction finalDensity;

    @Nullable
    private final DensityRuns densityRuns;
    private final @Nullable LodSurfaceSource surfaceSource;

    /**
     * The source's LOD height range {@code {min, max}}, or null when unknown or invalid. Volatile as
     * it is replaced on invalidation.
     */
    private volatile int @Nullable [] surfaceRange;

    /** Cache key: detail level and section coordinates in units of {@code 64 << detail} blocks. */
    private record SurfaceKey(byte detail, int x, int z) {}

    private record SourceGrid(int[] ground, int[] water, Holder<Biome>[] biomes, BlockState[] tops,
                              Boolean[] frozen, byte[] canopy, BlockState[] canopyBlocks, byte[] trunk,
                              BlockState[] trunkBlocks, BlockState @Nullable [] covers, int[] skins,
                              int[][] gaps, BlockState[][] gapBlocks, int[][] gapSky, int[][] layerTops,
                              BlockState[][] layerBlocks, int[] topTints, int[][] gapTints,
                              int[][] layerTints, boolean[][] gapWater,
                              boolean @Nullable [] spans, BlockState @Nullable [] caps) {}

    private final Map<SurfaceKey, CompletableFuture<SourceGrid>> sourceGridsInTheMaking = new ConcurrentHashMap<>();
    private static final int ROCK_MARGIN = 80;
    /**
     * Access-ordered LRU capped at SURFACE_CACHE_SIZE; reads as well as writes must synchronize on
     * the map.
     */
    private final Map<SurfaceKey, SourceGrid> sourceGrids = new LinkedHashMap<>(64, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<SurfaceKey, SourceGrid> eldest) {
            return size() > SURFACE_CACHE_SIZE;
        }
    };

    /**
     * Sentinel with a null column and window, so generated(y) and rock(y) are always false for it.
     */
    private static final ChunkColumn DEFERRED = new ChunkColumn(null, null, false, null);

    private final Map<BlockState, IDhApiBlockStateWrapper> blockWrappers = new ConcurrentHashMap<>();
    private final Map<Holder<Biome>, IDhApiBiomeWrapper> biomeWrappers = new ConcurrentHashMap<>();
    private final Map<Holder<Biome>, BlockState> surfaceBlockByBiome = new ConcurrentHashMap<>();
    private final Set<Holder<Biome>> guessedSurfaceBlocks = ConcurrentHashMap.newKeySet();
    private final Map<Holder<Biome>, BlockState> floorBlockByBiome = new ConcurrentHashMap<>();

    private static final int SURFACE_VOTES_TO_SETTLE = 48;
    /**
     * Plain HashMaps; both vote maps are guarded by the surfaceVotes lock, as close() shows.
     */
    private final Map<Holder<Biome>, Object2IntOpenHashMap<BlockState>> surfaceVotes = new HashMap<>();
    private final Map<Holder<Biome>, Object2IntOpenHashMap<BlockState>> floorVotes = new HashMap<>();

    private static final int[] NO_PRELIM = new int[0];
    /**
     * Access-ordered LRU keyed by packed chunk position, capped at PRELIM_CACHE_SIZE; reads must
     * synchronize on the map.
     */
    private final Map<Long, int[]> prelimByChunk = new LinkedHashMap<>(256, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<Long, int[]> eldest) {
            return size() > PRELIM_CACHE_SIZE;
        }
    };

    private static final int PRELIM_CACHE_SIZE = 8192;

    /** Coarse heightmaps, cached per surface key. */
    private final Map<SurfaceKey, int[]> surfaceGrids = new LinkedHashMap<>(64, 0.75F, true) {
        // Same LRU rule as the other grid caches: every access holds this map's lock.
        @Override
        protected boolean removeEldestEntry(final Map.Entry<SurfaceKey, int[]> eldest) {
            return size() > SURFACE_CACHE_SIZE;
        }
    };

    public BccCubicDhWorldGenerator(ServerLevel level, IDhApiLevelWrapper levelWrapper) {
        this.level = level;
        // A later generator for the same level replaces this entry. close() removes it only while
        // it still maps to this instance.
        synchronized (ACTIVE) {
            ACTIVE.put(level, this);
        }
        this.levelWrapper = levelWrapper;
        this.generator = new CubeGenerator(level);
        this.biomes = level.registryAccess().registryOrThrow(Registries.BIOME);
        // Plains if registered, else the first biome in the registry; an empty biome registry
        // throws here.
        this.defaultBiome = this.biomes.getHolder(Biomes.PLAINS).<Holder<Biome>>map(holder -> holder)
                .orElseGet(() -> this.biomes.holders().findFirst().orElseThrow());
        this.levelMin = level.getMinBuildHeight();
        this.levelMax = level.getMaxBuildHeight();
        GeneratorBands.Band band = null;
        // Only noise-based generators get densities and a random state. Their surfaceSource is
        // always null.
        if (level.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator noise) {
            NoiseGeneratorSettings settings = noise.generatorSettings().value();
            this.lodFill = settings.defaultBlock();
            this.waterState = settings.defaultFluid();
            this.seaLevel = settings.seaLevel();
            this.cellHeight = settings.noiseSettings().getCellHeight();
            this.cellWidth = settings.noiseSettings().getCellWidth();
            band = GeneratorBands.forSettings(noise.generatorSettings());
            this.randomState = level.getChunkSource().randomState();
            DensityFunction[] densities = ColumnClimate.surfaceDensities(this.randomState);
            this.initialDensity = densities[0];
            this.finalDensity = densities[1];
            this.densityRuns = DensityRuns.of(this.randomState, this.cellWidth, this.cellHeight);
            this.surfaceSource = null;
        } else {
            // Fallback values for other generators; the LOD surface source is taken only from
            // these.
            this.surfaceSource = level.getChunkSource().getGenerator() instanceof LodSurfaceSource source ? source : null;
            this.lodFill = Blocks.STONE.defaultBlockState();
            this.waterState = Blocks.WATER.defaultBlockState();
            this.seaLevel = level.getSeaLevel();
            this.cellHeight = 8;
            this.cellWidth = 4;
            this.randomState = null;
            this.initialDensity = null;
            this.finalDensity = null;
            this.densityRuns = null;
        }
        if (level.getChunkSource().getGenerator() instanceof CubeWorldGenerator cube) {
            // The level is bound before the terrain is read; terrainIfKnown may still yield null.
            cube.bindLevel(level);
            this.cubeTerrain = cube.terrainIfKnown();
        } else {
            this.cubeTerrain = null;
        }
        // Exists only in the noise branch, where initialDensity is set.
        this.surfaceSearch = this.initialDensity == null ? null : new PreliminarySurface(this.initialDensity, this.cellHeight);
        int[] range = this.surfaceSource == null ? null : this.surfaceSource.lodHeightRange();
        this.surfaceRange = range != null && range.length == 2 && range[0] <= range[1] ? range : null;
        this.hasBand = band != null;
        if (band != null) {
            // The band is clamped into the level's build height.
            this.terrainMin = Math.max(this.levelMin, band.minY());
            this.terrainMax = Math.min(this.levelMax, band.maxYExclusive());
            // Without a sky layer, skyMin == skyMax == levelMax, an empty sky range.
            this.skyMin = band.hasSkyLayer() ? Math.max(this.levelMin, band.lodSkyMinY()) : this.levelMax;
            this.skyMax = band.hasSkyLayer() ? Math.min(this.levelMax, band.lodSkyMaxY()) : this.levelMax;
        } else {
            this.terrainMin = this.levelMin;
            this.terrainMax = this.levelMax;
            this.skyMin = this.levelMax;
            this.skyMax = this.levelMax;
        }
    }

    public byte getSmallestDataDetailLevel() {
        return 0;
    }

    public byte getLargestDataDetailLevel() {
        // Detail up to 12 only with surface generation on and some surface means present (density,
        // LOD source or cube terrain); otherwise only detail 0.
        return plan().surfaceGenEnabled
                && (initialDensity != null || surfaceSource != null || cubeTerrain != null)
                ? LARGEST_ROUGH_DETAIL : (byte) 0;
    }

    public EDhApiWorldGeneratorReturnType getReturnType() {
        return EDhApiWorldGeneratorReturnType.API_DATA_SOURCES;
    }

    public boolean runApiValidation() {
        return false;
    }

    public void preGeneratorTaskStart() {
    }

    /** Only surfaces from an LOD source that need no source chunks are generated off the server thread. */
    public boolean isIndependentOfServerThread() {
        // Requires an LOD source, surface generation on and no source-chunk detail
        // (sourceChunksDetail() == -1).
        return this.surfaceSource != null && plan().surfaceGenEnabled && sourceChunksDetail() < 0;
    }

    /** The highest detail level served from source chunks, or -1 when source chunks are not used. */
    private int sourceChunksDetail() {
        // Source chunks are used only for a non-exact LOD source with the switch on.
        if (SOURCE_CHUNKS && this.surfaceSource != null && !this.surfaceSource.lodExact()) {
            // Never above the detail the source itself generates, nor above the configured cap.
            return Math.min(SOURCE_CHUNKS_MAX_DETAIL, this.surfaceSource.lodGeneratedDetail());
        }
        return -1;
    }

    public boolean generatesEveryDetailLevel() {
        // Every level is generated only by an exact LOD source with surface generation on.
        return this.surfaceSource != null && plan().surfaceGenEnabled && this.surfaceSource.lodExact();
    }

    public void close() {
        synchronized (ACTIVE) {
            // Two-argument remove, so a newer generator registered for the same level is kept.
            ACTIVE.remove(this.level, this);
        }
        this.blockWrappers.clear();
        this.biomeWrappers.clear();
        this.surfaceBlockByBiome.clear();
        this.floorBlockByBiome.clear();
        // floorVotes is cleared under the surfaceVotes lock, not its own.
        synchronized (this.surfaceVotes) {
            this.surfaceVotes.clear();
            this.floorVotes.clear();
        }
        synchronized (this.surfaceGrids) {
            this.surfaceGrids.clear();
        }
        synchronized (this.sourceGrids) {
            this.sourceGrids.clear();
        }
        synchronized (this.sourceAreas) {
            this.sourceAreas.clear();
        }
        synchronized (this.prelimByChunk) {
            this.prelimByChunk.clear();
        }
    }

    private static EDhApiGeneratorPlan plan() {
        // Read on every call, so a config change takes effect without rebuilding the generator.
        return Config.Common.WorldGenerator.generatorPlan.get();
    }

    /**
     * Chunk generation is allowed only at detail 0 and, when surface generation is on too, not in
     * {@code PRE_EXISTING_ONLY} mode.
     */
    private static boolean chunkGenAllowedFor(byte detailLevel, EDhApiDistantGeneratorMode mode) {
        EDhApiGeneratorPlan plan = plan();
        // Any detail above 0 rules out chunk generation. With surface generation also on,
        // PRE_EXISTING_ONLY mode rules it out too.
        if (plan.chunkGenEnabled && detailLevel <= 0) {
            return !plan.surfaceGenEnabled || mode != EDhApiDistantGeneratorMode.PRE_EXISTING_ONLY;
        }
        return false;
    }

    public CompletableFuture<Void> generateLod(final int chunkPosMinX, final int chunkPosMinZ, final int posX, final int posZ,
                                                final byte detailLevel, final IDhApiFullDataSource pooledDataSource,
                                                final EDhApiDistantGeneratorMode mode,
                                                final ExecutorService worldGeneratorThreadPool,
                                                final Consumer<IDhApiFullDataSource> resultConsumer) {
        // The pooled data source reaches the consumer as received, and the returned future is
        // already complete.
        resultConsumer.accept(pooledDataSource);
        return CompletableFuture.completedFuture(null);
    }

    private record Section(int chunkMinX, int chunkMinZ, int minY, int maxY, int lodX, int lodZ, byte detail, int width) {
        /**
         * Blocks between samples: detail 2 gives a stride of 4.
         */
        int stride() {
            return 1 << detail;
        }

        /**
         * Chunk to block coordinate: chunkMinX = -3 gives -48.
         */
        int minBlockX() {
            return chunkMinX << 4;
        }

        int minBlockZ() {
            return chunkMinZ << 4;
        }
    }
}
