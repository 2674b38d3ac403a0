/*
 * Answers cubic level-of-detail requests for one server level by turning terrain into runs of data
 * points, each carrying a block, a biome, sky light and block light. generateCubicLod sends each
 * section down one of several paths: the cube-world terrain, fixed sky or rock fills, the LOD
 * surface source (sampled into a SourceGrid, or with real source chunks generated around the
 * section as a SourceArea), real chunk columns that are decorated, lit by a flood-filled
 * SectionLight and encoded, or a rough pass over the density field. The caches for grids, areas,
 * preliminary ranges, learned surface blocks and wrappers are shared by the pool threads, and each
 * one is guarded by its own lock or is a concurrent map. cacheEpoch is bumped by invalidate, so a
 * pass that started before a change re-queues its section, and aheadEpoch plays the same part for
 * pre-generated tiles. The static ACTIVE map ties each level to its live generator, which lets
 * invalidate and of reach it.
 */
package dev.galvimex.bettercubicchunks.compat.dh.cubic;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiDistantGeneratorMode;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiGeneratorPlan;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGenerationStep;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGeneratorReturnType;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiCubicWorldGenerator;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.cubic.DhApiCubic;
import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;
import com.seibel.distanthorizons.api.objects.data.IDhApiFullDataSource;
import com.seibel.distanthorizons.core.config.Config;
import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.api.GenerationDeferredException;
import dev.galvimex.bettercubicchunks.api.LodSurfaceSource;
import dev.galvimex.bettercubicchunks.chunk.CubicColumnState;
import dev.galvimex.bettercubicchunks.chunk.CubicHeightAccessor;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;
import dev.galvimex.bettercubicchunks.config.BccConfig;
import dev.galvimex.bettercubicchunks.core.CubePos;
import dev.galvimex.bettercubicchunks.core.CubicStats;
import dev.galvimex.bettercubicchunks.cube.CubeFrame;
import dev.galvimex.bettercubicchunks.server.CubeApplier;
import dev.galvimex.bettercubicchunks.server.CubicServerLevel;
import dev.galvimex.bettercubicchunks.server.ICubicServerLevel;
import dev.galvimex.bettercubicchunks.server.gen.CubeGenResult;
import dev.galvimex.bettercubicchunks.server.gen.CubeGenWindow;
import dev.galvimex.bettercubicchunks.server.gen.CubeGenerator;
import dev.galvimex.bettercubicchunks.worldgen.ColumnClimate;
import dev.galvimex.bettercubicchunks.worldgen.GeneratorBands;
import dev.galvimex.bettercubicchunks.worldgen.PreliminarySurface;
import dev.galvimex.bettercubicchunks.worldgen.cube.CubeTerrain;
import dev.galvimex.bettercubicchunks.worldgen.cube.CubeWorldGenerator;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.lighting.LayerLightEventListener;

import org.jetbrains.annotations.Nullable;

/**
 * Distant Horizons <i>cubic</i> world generator.
 *
 * <p>Feeds Better Cubic Chunks terrain into Distant Horizons as cubic level-of-detail data.
 *
 * <p>Answers Distant Horizons cubic LOD requests for one level. Each request goes to the first path
 * that applies, in the order written in generateCubicLod, so reordering the checks changes which
 * sections reach which generator.
 *
 * <p>Builds DH cubic LOD columns from LodSurfaceSource samples, caching one sample grid per detail
 * level and LOD position so that sections sharing a key reuse it.
 */
public final class BccCubicDhWorldGenerator implements IDhApiCubicWorldGenerator {
    /** The live generator per level, looked up by {@link #invalidate}. */
    private static final Map<ServerLevel, BccCubicDhWorldGenerator> ACTIVE = new WeakHashMap<>();
    /**
     * Incremented by invalidateCaches. Source areas store the value they were built under, and the
     * surface and source-chunk passes read it before and after their work: when the two reads
     * differ, the section is handed back and then re-queued through requeueLater.
     */
    private final AtomicLong cacheEpoch = new AtomicLong();

    /**
     * A generated chunk column together with the cube window it was generated in; {@code rockBelow}
     * marks the blocks under that window as rock.
     */
    private record ChunkColumn(ProtoChunk column, @Nullable CubeGenWindow window, boolean decorate,
                               int @Nullable [] prelim, boolean rockBelow) {
        /**
         * Short form for columns with no rock below their window. Generated request columns,
         * window-less air columns and the DEFERRED marker are all built with it.
         */
        ChunkColumn(ProtoChunk column, @Nullable CubeGenWindow window, boolean decorate, int @Nullable [] prelim) {
            this(column, window, decorate, prelim, false);
        }

        /**
         * True only inside the generated cube window. A column without a window reports every Y as
         * not generated, so encoders draw it as air unless rock(y) says otherwise.
         */
        boolean generated(int y) {
            return window != null && window.containsBlockY(y);
        }

        /**
         * Rock applies only strictly below the window's bottom block, and only for columns built
         * with rockBelow, which makeSourceArea sets. Above the window such a column is still air.
         */
        boolean rock(int y) {
            return rockBelow && window != null && y < window.getMinBuildHeight();
        }

        /**
         * Null for columns judged to be all air and for the DEFERRED marker; callers test it
         * before reading sections.
         */
        @Nullable
        public CubeGenWindow window() {
            return window;
        }
    }

    /**
     * An access-ordered LinkedHashMap acting as an LRU: each get moves its entry to the end, and
     * putting a thirteenth area evicts the least recently used one. The map is not thread-safe on
     * its own, so every read and write synchronizes on it.
     */
    private final Map<SurfaceKey, SourceArea> sourceAreas = new LinkedHashMap<>(16, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<SurfaceKey, SourceArea> eldest) {
            return size() > SOURCE_AREAS_KEPT;
        }
    };

    /**
     * Bumps the cache epoch of the level's live generator and drops its cached data overlapping the
     * given block area.
     */
    public static void invalidate(ServerLevel level, int minX, int minZ, int maxX, int maxZ) {
        // Only the ACTIVE lookup runs under that map's lock; invalidateCaches runs after the lock
        // is released. A level with no live generator is ignored.
        BccCubicDhWorldGenerator generator;
        synchronized (ACTIVE) {
            generator = ACTIVE.get(level);
        }
        if (generator != null) {
            generator.invalidateCaches(minX, minZ, maxX, maxZ);
        }
    }

    private void invalidateCaches(int minX, int minZ, int maxX, int maxZ) {
        // The epoch moves before any cache is touched. A pass that read the old epoch sees a
        // different value when it checks again afterwards, and re-queues its section.
        this.cacheEpoch.incrementAndGet();
        // The source's height range is read again, as the terrain may have changed.
        if (this.surfaceSource != null) {
            // The range is read again and stored as a whole new array in the volatile field. A
            // result that is not two ordered values becomes null, which turns off the sky and rock
            // shortcuts in generateCubicLod.
            int[] range = this.surfaceSource.lodHeightRange();
            this.surfaceRange = range != null && range.length == 2 && range[0] <= range[1] ? range : null;
        }
        // Only grids whose footprint overlaps the changed area are dropped.
        Predicate<SurfaceKey> hit = key -> {
            // A key covers 64 << detail blocks per side, starting at key * width. For detail 2 and
            // x = 3 that is blocks 768..1023, and the key is hit when the changed X range touches
            // that span and the Z range touches its own span. Long arithmetic keeps the products
            // from overflowing.
            long width = 64L << key.detail();
            long x0 = (long) key.x() * width;
            long z0 = (long) key.z() * width;
            return x0 + width - 1 >= minX && x0 <= maxX
                    && z0 + width - 1 >= minZ && z0 <= maxZ;
        };
        // Each cache is locked on its own, the same way its readers lock it. Grids are dropped by
        // footprint, but source areas are all cleared, whatever their position.
        synchronized (this.sourceGrids) {
            this.sourceGrids.keySet().removeIf(hit);
        }
        synchronized (this.sourceAreas) {
            this.sourceAreas.clear();
        }
        synchronized (this.surfaceGrids) {
            this.surfaceGrids.keySet().removeIf(hit);
        }
        synchronized (this.prelimByChunk) {
            // Preliminary ranges are kept per chunk. Chunk cx covers blocks cx * 16 to cx * 16 +
            // 15, so chunk 2 is dropped when the changed X range touches 32..47 and its Z range
            // also overlaps.
            this.prelimByChunk.keySet().removeIf(key -> {
                int cx = ChunkPos.getX(key);
                int cz = ChunkPos.getZ(key);
                return (cx << 4) + 15 >= minX && cx << 4 <= maxX
                        && (cz << 4) + 15 >= minZ && cz << 4 <= maxZ;
            });
        }
    }

    /**
     * Vertical sample spacing that solidRuns uses below detail ROUGH_FAR_DETAIL; from that detail
     * on the spacing is 64 blocks.
     */
    private static final int ROUGH_RUN_STEP = 32;

    /**
     * From this detail level up, solidRuns samples every 64 blocks without narrowing transitions,
     * and surfaceAt returns the preliminary surface without refining it.
     */
    private static final int ROUGH_FAR_DETAIL = 4;

    /**
     * roughColumns batches its density probes through densityRuns only at this detail level or
     * finer.
     */
    private static final int GRID_MAX_DETAIL = 1;

    /**
     * Smallest stride of the coarse top-down walk in surfaceAt; the stride used is the larger of
     * this and the detail's own step.
     */
    private static final int ROUGH_COARSE_STEP = 32;

    /**
     * Vertical spacing of the density samples that probeRoofGap takes when it looks for a roof
     * above terrain that was not generated.
     */
    private static final int ROOF_PROBE_STEP = 8;

    /**
     * surfaceAt searches from JAGGED_UP blocks above the preliminary surface down to JAGGED_DOWN
     * blocks below it, both clamped to the terrain band.
     */
    private static final int JAGGED_UP = 256;
    private static final int JAGGED_DOWN = 192;

    /** The largest detail level offered when surface generation is available. */
    private static final byte LARGEST_ROUGH_DETAIL = 12;

    /**
     * generateChunkColumn considers a window as possibly all air only when its bottom is at least
     * this many blocks above the highest preliminary surface and also at or above sea level.
     */
    private static final int AQUIFER_REACH_ABOVE_SURFACE = 21;

    /**
     * sourceColumn lifts the drawn ground of a wet column to this many blocks below the water
     * surface when the water is deeper.
     */
    private static final int DESCRIBED_WATER_DEPTH = 16;

    /** Entry limit of the surface and source grid caches. */
    private static final int SURFACE_CACHE_SIZE = 384;

    /** {@code -Dbcc.dhDecorate=false} turns decoration of LOD cubes off. */
    private static final boolean DECORATE_LODS =
            !"false".equals(System.getProperty("bcc.dhDecorate"));

    /**
     * Upper bound on decoration passes per column in decorateRequest; decoratedCubes keeps the
     * lowest cubes up to this count.
     */
    private static final int MAX_DECORATED_CUBES = 6;

    /**
     * Shared by every generator, so a failed decoration pass is logged once per run.
     */
    private static final AtomicBoolean DECORATE_FAILURE_LOGGED = new AtomicBoolean();

    /**
     * Shared by every generator, so the missing noise generator is reported once per run.
     */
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
     * Height above the highest preliminary surface that source-chunk mode still generates: one
     * cube for each step of decoration reach plus one more. It matches the top margin of the
     * windows built in makeSourceArea.
     */
    private static final int SOURCE_REACH_UP = CubePos.SIZE * (CubeGenerator.DECORATION_REACH_ABOVE + 1);
    /**
     * Blocks added on both sides of a preliminary range before it bounds a window, the reach test
     * in sourceChunkSection, or the cube range of a decoration run.
     */
    private static final int SOURCE_RANGE_SLACK = 8;
    /**
     * Turns on the periodic statistics of logSourceChunks and the per-biome cover tally taken in
     * makeSourceArea.
     */
    private static final boolean SOURCE_CHUNKS_LOG = Boolean.getBoolean("bcc.dhSourceChunksLog");
    /**
     * Makes sure only the first failed source-chunk pass is logged; later ones fall back to the
     * description without a log line.
     */
    private static final AtomicBoolean SOURCE_CHUNKS_FAILURE_LOGGED = new AtomicBoolean();

    private final ServerLevel level;
    private final IDhApiLevelWrapper levelWrapper;
    private final CubeGenerator generator;
    private final Registry<Biome> biomes;
    /**
     * Block used for solid interiors and rock fills: the noise settings' default block, or stone
     * for other generators.
     */
    private final BlockState lodFill;
    /**
     * Fluid used for water runs: the noise settings' default fluid, or plain water for other
     * generators.
     */
    private final BlockState waterState;
    private final BlockState air = Blocks.AIR.defaultBlockState();

    /** The terrain of the level's {@link CubeWorldGenerator}, if it is one and knows it; null otherwise. */
    @Nullable
    private final CubeTerrain cubeTerrain;

    /**
     * Biome used wherever none is known. Plains is taken when the registry holds it, otherwise the
     * registry's first biome.
     */
    private final Holder<Biome> defaultBiome;
    private final int seaLevel;
    /**
     * Noise cell size in blocks. isAir steps its sample grid by these values, and surfaceAt never
     * refines more finely than cellHeight.
     */
    private final int cellHeight;
    private final int cellWidth;

    /** Whether the generator's settings define a terrain band. */
    private final boolean hasBand;

    /**
     * Build limits of the level; levelMax is exclusive.
     */
    private final int levelMin;
    private final int levelMax;
    /**
     * The terrain band [terrainMin, terrainMax), clamped to the level; without a band it is the
     * whole level.
     */
    private final int terrainMin;
    private final int terrainMax;
    /**
     * The optional floating layer [skyMin, skyMax). When there is none both equal levelMax, so
     * skyMin < skyMax is the test for its presence throughout the class.
     */
    private final int skyMin;
    private final int skyMax;
    /**
     * Set only for noise-based generators; biomeAt uses it to sample the biome source directly and
     * otherwise asks the level.
     */
    @Nullable
    private final RandomState randomState;
    /**
     * Drives PreliminarySurface. When it is null, rough sections cannot be generated at all, and
     * only detail 0 falls back to real chunks.
     */
    @Nullable
    private final DensityFunction initialDensity;

    @Nullable
    private final PreliminarySurface surfaceSearch;

    /**
     * Its sign decides solid against air in isSolid. Every density probe checks it for null before
     * sampling.
     */
    @Nullable
    private final DensityFunction finalDensity;

    /**
     * Batch sampler of solid runs, used for buried sections and for the cavern and sky ranges at
     * the finest detail levels.
     */
    @Nullable
    private final DensityRuns densityRuns;
    /**
     * Set only when the level's generator is not noise-based but offers LOD surfaces itself.
     */
    private final @Nullable LodSurfaceSource surfaceSource;

    /**
     * The source's LOD height range {@code {min, max}}, or null when unknown or invalid. Volatile as
     * it is replaced on invalidation.
     */
    private volatile int @Nullable [] surfaceRange;

    /** Cache key: detail level and section coordinates in units of {@code 64 << detail} blocks. */
    private record SurfaceKey(byte detail, int x, int z) {}

    /**
     * Samples of one section from the surface source, each indexed x + width * z. water never lies
     * below ground, so water > ground means the column is wet. The nested arrays hold the gaps and
     * body layers that the source reports for that column. covers is kept only at detail 0, and
     * spans and caps stay null when no column filled them.
     */
    private record SourceGrid(int[] ground, int[] water, Holder<Biome>[] biomes, BlockState[] tops,
                              Boolean[] frozen, byte[] canopy, BlockState[] canopyBlocks, byte[] trunk,
                              BlockState[] trunkBlocks, BlockState @Nullable [] covers, int[] skins,
                              int[][] gaps, BlockState[][] gapBlocks, int[][] gapSky, int[][] layerTops,
                              BlockState[][] layerBlocks, int[] topTints, int[][] gapTints,
                              int[][] layerTints, boolean[][] gapWater,
                              boolean @Nullable [] spans, BlockState @Nullable [] caps) {}

    /**
     * Grids being built right now. A second request for the same key waits on the first builder's
     * future instead of asking the source again.
     */
    private final Map<SurfaceKey, CompletableFuture<SourceGrid>> sourceGridsInTheMaking = new ConcurrentHashMap<>();
    /**
     * A section that ends this many blocks below the lowest sampled surface is filled as solid
     * rock without any sampling.
     */
    private static final int ROCK_MARGIN = 80;
    /**
     * LRU of finished grids, capped at SURFACE_CACHE_SIZE entries and guarded by its own lock.
     */
    private final Map<SurfaceKey, SourceGrid> sourceGrids = new LinkedHashMap<>(64, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<SurfaceKey, SourceGrid> eldest) {
            return size() > SURFACE_CACHE_SIZE;
        }
    };

    /**
     * Marker for a column whose generation was deferred. generateChunks compares results against
     * it by identity and then hands back the whole section without encoding any column.
     */
    private static final ChunkColumn DEFERRED = new ChunkColumn(null, null, false, null);

    /**
     * Wrappers are made once per state or biome, bound to levelWrapper, and reused.
     */
    private final Map<BlockState, IDhApiBlockStateWrapper> blockWrappers = new ConcurrentHashMap<>();
    private final Map<Holder<Biome>, IDhApiBiomeWrapper> biomeWrappers = new ConcurrentHashMap<>();
    /**
     * Learned top block per biome. surfaceBlock puts a fallback here when nothing is known, and
     * voteSurfaceBlock replaces it as votes arrive.
     */
    private final Map<Holder<Biome>, BlockState> surfaceBlockByBiome = new ConcurrentHashMap<>();
    /**
     * Biomes whose entry in surfaceBlockByBiome is still the fallback; the first vote for a biome
     * removes it from this set.
     */
    private final Set<Holder<Biome>> guessedSurfaceBlocks = ConcurrentHashMap.newKeySet();
    /**
     * Learned underwater floor block per biome; underwaterBlock only takes it when it is sand,
     * gravel or clay.
     */
    private final Map<Holder<Biome>, BlockState> floorBlockByBiome = new ConcurrentHashMap<>();

    private static final int SURFACE_VOTES_TO_SETTLE = 48;
    /**
     * Vote tallies per biome for dry surfaces and for underwater floors. Both maps are guarded by
     * the surfaceVotes lock, and a tally that holds the SETTLED key is closed.
     */
    private final Map<Holder<Biome>, Object2IntOpenHashMap<BlockState>> surfaceVotes = new HashMap<>();
    private final Map<Holder<Biome>, Object2IntOpenHashMap<BlockState>> floorVotes = new HashMap<>();

    /**
     * Cached marker for a chunk whose range could not be found, so that lookup is not repeated; it
     * is compared by identity and never handed to callers.
     */
    private static final int[] NO_PRELIM = new int[0];
    /**
     * LRU of preliminary ranges keyed by ChunkPos.asLong and holding up to PRELIM_CACHE_SIZE
     * chunks. A range is {low, high} from the generator, or {low, high, shallowest water depth}
     * from the surface source.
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
        // Evicts the least recently used heightmap grid once more than SURFACE_CACHE_SIZE are
        // held.
        @Override
        protected boolean removeEldestEntry(final Map.Entry<SurfaceKey, int[]> eldest) {
            return size() > SURFACE_CACHE_SIZE;
        }
    };

    public BccCubicDhWorldGenerator(ServerLevel level, IDhApiLevelWrapper levelWrapper) {
        // The generator registers itself before anything else, replacing any earlier one for this
        // level, so invalidate reaches this instance from now on.
        this.level = level;
        synchronized (ACTIVE) {
            ACTIVE.put(level, this);
        }
        this.levelWrapper = levelWrapper;
        this.generator = new CubeGenerator(level);
        this.biomes = level.registryAccess().registryOrThrow(Registries.BIOME);
        // Plains is preferred. Any registry holder serves otherwise, and orElseThrow makes
        // construction fail on an empty registry.
        this.defaultBiome = this.biomes.getHolder(Biomes.PLAINS).<Holder<Biome>>map(holder -> holder)
                .orElseGet(() -> this.biomes.holders().findFirst().orElseThrow());
        this.levelMin = level.getMinBuildHeight();
        this.levelMax = level.getMaxBuildHeight();
        GeneratorBands.Band band = null;
        // A noise-based generator supplies blocks, sea level, cell size, band and densities.
        // surfaceSource stays null on this branch, even if the generator also offers LOD surfaces.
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
            // Any other generator: its LOD surface source is used when it offers one, with stone,
            // water and 4 x 8 cells as defaults and no density field.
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
        // A cube-world generator is bound to the level before its terrain is asked for;
        // terrainIfKnown may still answer null.
        if (level.getChunkSource().getGenerator() instanceof CubeWorldGenerator cube) {
            cube.bindLevel(level);
            this.cubeTerrain = cube.terrainIfKnown();
        } else {
            this.cubeTerrain = null;
        }
        // PreliminarySurface needs the initial density, so it exists only for noise-based levels.
        this.surfaceSearch = this.initialDensity == null ? null : new PreliminarySurface(this.initialDensity, this.cellHeight);
        int[] range = this.surfaceSource == null ? null : this.surfaceSource.lodHeightRange();
        this.surfaceRange = range != null && range.length == 2 && range[0] <= range[1] ? range : null;
        this.hasBand = band != null;
        // Band limits are clamped into the level. A band without a sky layer puts skyMin and
        // skyMax both at levelMax, which disables every sky-layer test.
        if (band != null) {
            this.terrainMin = Math.max(this.levelMin, band.minY());
            this.terrainMax = Math.min(this.levelMax, band.maxYExclusive());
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
        // Detail 0 is one block per data column.
        return 0;
    }

    public byte getLargestDataDetailLevel() {
        // Coarse levels up to 12 are offered only when surface generation is on and the cube
        // terrain, the surface source or the initial density can answer them; otherwise only
        // detail 0 is offered.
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
        return this.surfaceSource != null && plan().surfaceGenEnabled && sourceChunksDetail() < 0;
    }

    /** The highest detail level served from source chunks, or -1 when source chunks are not used. */
    private int sourceChunksDetail() {
        // Only sources that are not exact use source chunks. For example, a maximum of 2 and a
        // source generating down to detail 1 give 1, so detail 0 and 1 sections go through
        // generateSourceChunks.
        if (SOURCE_CHUNKS && this.surfaceSource != null && !this.surfaceSource.lodExact()) {
            return Math.min(SOURCE_CHUNKS_MAX_DETAIL, this.surfaceSource.lodGeneratedDetail());
        }
        return -1;
    }

    public boolean generatesEveryDetailLevel() {
        return this.surfaceSource != null && plan().surfaceGenEnabled && this.surfaceSource.lodExact();
    }

    public void close() {
        synchronized (ACTIVE) {
            // The two-argument remove drops the entry only while it still maps to this generator,
            // so a newer generator for the same level stays registered. All caches are then
            // cleared under the same locks their users take.
            ACTIVE.remove(this.level, this);
        }
        this.blockWrappers.clear();
        this.biomeWrappers.clear();
        this.surfaceBlockByBiome.clear();
        this.floorBlockByBiome.clear();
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
        // Read fresh on every call rather than stored, so each request uses the current plan.
        return Config.Common.WorldGenerator.generatorPlan.get();
    }

    /**
     * Chunk generation is allowed only at detail 0 and, when surface generation is on too, not in
     * {@code PRE_EXISTING_ONLY} mode.
     */
    private static boolean chunkGenAllowedFor(byte detailLevel, EDhApiDistantGeneratorMode mode) {
        EDhApiGeneratorPlan plan = plan();
        // Example: at detail 0 with chunk generation enabled, the answer is false only when
        // surface generation is on too and the mode is PRE_EXISTING_ONLY.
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
        // The flat entry point hands the pooled source back unchanged; all generation goes through
        // generateCubicLod.
        resultConsumer.accept(pooledDataSource);
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Each path ends by handing pooled to resultConsumer. The cube, surface and rough pool tasks
     * catch and log generation exceptions, so that hand-off still happens after a failure.
     */
    @Override
    public CompletableFuture<Void> generateCubicLod(
            int chunkPosMinX, int chunkPosMinZ, int minBlockY, int heightInBlocks,
            int lodPosX, int lodPosY, int lodPosZ, byte detailLevel,
            IDhApiFullDataSource pooled, EDhApiDistantGeneratorMode mode,
            ExecutorService pool, Consumer<IDhApiFullDataSource> resultConsumer) {
        // maxY is exclusive and width counts data columns per side. lodPosY is used only by the
        // debug request counter.
        Section section = new Section(chunkPosMinX, chunkPosMinZ, minBlockY, minBlockY + heightInBlocks,
                lodPosX, lodPosZ, detailLevel, pooled.getWidthInDataColumns());
        if (BccConfig.get().debugLogging()) {
            countRequest(detailLevel, lodPosX, lodPosY, lodPosZ);
        }
        // A cube world: the section is answered straight from its terrain.
        if (cubeTerrain != null) {
            return CompletableFuture.runAsync(() -> {
                // Timing is recorded and the source handed back even after cubeSection threw.
                long start = System.nanoTime();
                try {
                    cubeSection(section, pooled);
                } catch (Exception e) {
                    BetterCubicChunks.LOGGER.error("Distant Horizons cube-world generation at chunk [{}, {}] Y {} detail {} failed",
                            chunkPosMinX, chunkPosMinZ, minBlockY, detailLevel, e);
                }
                CubicStats.DH_ROUGH.record(System.nanoTime() - start);
                resultConsumer.accept(pooled);
            }, pool);
        }
        // Sections with no terrain in them are answered with open sky.
        if (isOpenSky(section)) {
            return CompletableFuture.runAsync(() -> {
                fillOpenSky(section, pooled);
                resultConsumer.accept(pooled);
            }, pool);
        }
        // With known surface heights, sections wholly above the surface are sky and those far below it
        // are rock.
        int[] surfaceRange = this.surfaceRange;
        if (surfaceSource != null && surfaceRange != null && plan().surfaceGenEnabled) {
            // Example: with a range of {40, 120}, a section at 128..192 is sky, and one ending at
            // or below -40 (40 minus ROCK_MARGIN) is rock.
            if (section.minY() >= surfaceRange[1]) {
                return CompletableFuture.runAsync(() -> {
                    fillOpenSky(section, pooled);
                    resultConsumer.accept(pooled);
                }, pool);
            }
            if (section.maxY() <= surfaceRange[0] - ROCK_MARGIN) {
                return CompletableFuture.runAsync(() -> {
                    fillRock(section, pooled);
                    resultConsumer.accept(pooled);
                }, pool);
            }
        }
        // Sections crossing the surface go through the surface source.
        if (surfaceSource != null && plan().surfaceGenEnabled) {
            // Fine enough detail: generate the source chunks.
            if (detailLevel <= sourceChunksDetail() && sourceChunkGenAllowed(mode)) {
                return generateSourceChunks(section, pooled, pool, resultConsumer);
            }
            // Coarser detail: sample the surface source directly.
            return CompletableFuture.runAsync(() -> {
                long start = System.nanoTime();
                // Epoch read before sampling. If invalidation happens meanwhile, the possibly
                // stale section is still handed back and then re-queued.
                long epochAtStart = cacheEpoch.get();
                try {
                    sourceSection(section, pooled);
                } catch (Exception e) {
                    // Must not escape: the result is still handed back below.
                    BetterCubicChunks.LOGGER.error(
                            "Distant Horizons surface generation at chunk [{}, {}] Y {} detail {} failed",
                            chunkPosMinX, chunkPosMinZ, minBlockY, detailLevel, e);
                }
                long nanos = System.nanoTime() - start;
                CubicStats.DH_ROUGH.record(nanos);
                if (BccConfig.get().debugLogging() && nanos > 50_000_000) {
                    BetterCubicChunks.LOGGER.info("DH surface cubic LOD at chunk [{}, {}] Y {}..{} detail {}: {} ms",
                            chunkPosMinX, chunkPosMinZ, section.minY(), section.maxY(), detailLevel, nanos / 1_000_000);
                }
                resultConsumer.accept(pooled);
                if (cacheEpoch.get() != epochAtStart) requeueLater(section);
            }, pool);
        }

        // Detail levels where real chunk generation is allowed.
        if (chunkGenAllowedFor(detailLevel, mode)) {
            // Only detail 0 reaches here, as chunkGenAllowedFor requires it.
            return generateChunks(section, pooled, pool, resultConsumer);
        }
        // Otherwise rough sections need the density field.
        if (initialDensity == null) {
            // Without it only block-detail LODs come from chunks; coarser ones are left empty, and that
            // is logged once.
            if (detailLevel == 0) return generateChunks(section, pooled, pool, resultConsumer);
            // compareAndSet logs the warning once for all generators.
            if (NO_DENSITY_LOGGED.compareAndSet(false, true)) {
                BetterCubicChunks.LOGGER.warn("{} has no noise generator; distant LODs coarser than a block"
                                + " are left empty there", level.dimension().location());
            }
            // DH still gets its data source back, empty.
            resultConsumer.accept(pooled);
            return CompletableFuture.completedFuture(null);
        }
        // With the density field available, the rough pass estimates the section from density
        // samples and the surface grid.
        return CompletableFuture.runAsync(() -> {
            long start = System.nanoTime();
            try {
                roughSection(section, pooled);
            } catch (Exception e) {
                // Must not escape: the result is still handed back below.
                BetterCubicChunks.LOGGER.error(
                        "Distant Horizons rough generation at chunk [{}, {}] Y {} detail {} failed",
                        chunkPosMinX, chunkPosMinZ, minBlockY, detailLevel, e);
            }
            long nanos = System.nanoTime() - start;
            CubicStats.DH_ROUGH.record(nanos);
            if (BccConfig.get().debugLogging()) {
                BetterCubicChunks.LOGGER.info("DH rough cubic LOD at chunk [{}, {}] Y {}..{} detail {}: {} ms",
                        chunkPosMinX, chunkPosMinZ, section.minY(), section.maxY(), detailLevel, nanos / 1_000_000);
            }
            resultConsumer.accept(pooled);
        }, pool);
    }

    /** Diagnostic only: what DH asks for, per detail level and how repetitive the asking is. */
    private final Map<Long, Integer> requestCounts = new ConcurrentHashMap<>();
    /**
     * requestsByDetail is guarded by its own lock. lastRequestLog holds the time of the last log,
     * so only one thread logs per 10-second interval.
     */
    private final AtomicInteger requestsSinceLog = new AtomicInteger();
    private final AtomicInteger repeatsSinceLog = new AtomicInteger();
    private final int[] requestsByDetail = new int[32];
    private final AtomicLong lastRequestLog = new AtomicLong(System.currentTimeMillis());

    private void countRequest(byte detail, int lodX, int lodY, int lodZ) {
        // Packs detail into the top six bits, lodX into 20 bits at bit 38, lodY into 14 bits at
        // bit 24 and lodZ into the low 24 bits. The fields do not overlap, so XOR acts as OR;
        // coordinates wider than their field wrap and can share a key.
        long key = ((long) detail << 58) ^ ((lodX & 0xFFFFFL) << 38) ^ ((lodY & 0x3FFFL) << 24) ^ (lodZ & 0xFFFFFFL);
        // Past 500,000 keys the map is cleared whole, after which earlier sections count as first
        // requests again.
        if (requestCounts.size() > 500_000) requestCounts.clear();
        if (requestCounts.merge(key, 1, Integer::sum) > 1) repeatsSinceLog.incrementAndGet();
        requestsSinceLog.incrementAndGet();
        synchronized (requestsByDetail) {
            requestsByDetail[detail & 31]++;
        }
        long now = System.currentTimeMillis();
        long last = lastRequestLog.get();
        // Only the thread whose compareAndSet moves the timestamp writes the log; a thread that
        // raced sees a changed value and skips it.
        if (now - last >= 10_000 && lastRequestLog.compareAndSet(last, now)) {
            StringBuilder details = new StringBuilder();
            synchronized (requestsByDetail) {
                for (int i = 0; i < requestsByDetail.length; i++) {
                    if (requestsByDetail[i] > 0) {
                        details.append(' ').append(i).append(':').append(requestsByDetail[i]);
                        requestsByDetail[i] = 0;
                    }
                }
            }
            BetterCubicChunks.LOGGER.info("DH asked for {} cubic sections in {} s, {} of them not for the first"
                            + " time; by detail level:{}", requestsSinceLog.getAndSet(0), (now - last) / 1000,
                    repeatsSinceLog.getAndSet(0), details);
        }
    }

    /**
     * Whether the section lies outside the level, or wholly above the terrain without touching the sky
     * layer.
     */
    private boolean isOpenSky(Section section) {
        // Example: with levelMax 320, a section at 320..384 lies outside the level. With
        // terrainMax 256, a section at 256..320 is open sky, unless a sky layer at 280..300
        // overlaps it.
        if (section.minY() >= levelMax || section.maxY() <= levelMin) return true;
        boolean inSkyLayer = skyMin < skyMax && section.minY() < skyMax && section.maxY() > skyMin;
        return section.minY() >= terrainMax && !inSkyLayer;
    }

    /** One run of air down the whole section height, in every data column. */
    private void fillOpenSky(Section section, IDhApiFullDataSource pooled) {
        // Heights are relative to the section bottom: the single point spans 0 to the section
        // height with full sky light and the default biome.
        List<DhApiTerrainDataPoint> column = List.of(point(
                air, defaultBiome, 15, 0, 0, section.maxY() - section.minY()));
        for (int x = 0; x < section.width(); x++) {
            for (int z = 0; z < section.width(); z++) {
                // Each column receives its own list copy of the one shared point.
                pooled.setApiDataPointColumn(x, z, EDhApiWorldGenerationStep.SURFACE, new ArrayList<>(column));
            }
        }
    }

    /** One run of {@link #lodFill} down the whole section height, in every data column. */
    private void fillRock(Section section, IDhApiFullDataSource pooled) {
        // Rock is stored with sky light 0.
        List<DhApiTerrainDataPoint> column = List.of(point(
                lodFill, defaultBiome, 0, 0, 0, section.maxY() - section.minY()));
        for (int x = 0; x < section.width(); x++) {
            for (int z = 0; z < section.width(); z++) {
                pooled.setApiDataPointColumn(x, z, EDhApiWorldGenerationStep.SURFACE, new ArrayList<>(column));
            }
        }
    }

    /**
     * A section answered from the cube-world terrain: all sky or all rock where the section's box allows
     * it, otherwise one sampled column per data column. Nothing is written unless every column could be
     * read.
     */
    private void cubeSection(Section section, IDhApiFullDataSource pooled) {
        CubeTerrain terrain = cubeTerrain;
        int stride = section.stride();
        int x0 = section.minBlockX();
        int z0 = section.minBlockZ();
        int x1 = x0 + section.width() * stride - 1;
        int z1 = z0 + section.width() * stride - 1;
        // Depths over the section's whole box: a negative maximum means no block of the box
        // reaches terrain, a positive minimum means every block is buried, and anything in between
        // needs per-column reads.
        int maxDepth = terrain.maxDepthOfBox(x0, x1, section.minY(), section.maxY() - 1, z0, z1);
        int minDepth = terrain.minDepthOfBox(x0, x1, section.minY(), section.maxY() - 1, z0, z1);
        // Coarser than the limit, the section is drawn as sky.
        if (section.detail() > CUBE_MAX_DETAIL) maxDepth = -1;
        // This classification only feeds the debug log; the fill decisions below test the depths
        // directly.
        String kind = maxDepth < 0 ? "sky" : minDepth > 0 ? "rock" : "columns";
        // Only the first 12 cube sections are logged; the counter keeps rising afterwards.
        if (CUBE_SECTIONS_LOGGED.incrementAndGet() <= 12) {
            List<DhApiTerrainDataPoint> sample = kind.equals("columns")
                    ? cubeColumn(section, terrain, x0, z0) : List.of();
            if (sample == null) sample = List.of();
            StringBuilder runs = new StringBuilder();
            for (DhApiTerrainDataPoint point : sample) {
                runs.append(' ').append(point.bottomYBlockPos).append("..").append(point.topYBlockPos);
            }
            BetterCubicChunks.LOGGER.debug("DH cube section detail {} at blocks {},{} Y {}..{} ({} data columns,"
                            + " stride {}): {}; first column runs:{}", section.detail(), x0, z0,
                    section.minY(), section.maxY(), section.width(), stride, kind, runs);
        }
        if (maxDepth < 0) {
            fillOpenSky(section, pooled);
            return;
        }
        if (minDepth > 0) {
            fillRock(section, pooled);
            return;
        }
        // Columns are collected first and written only when every read succeeded. A null from
        // cubeColumn therefore leaves pooled untouched.
        List<DhApiTerrainDataPoint>[] columns = new List[section.width() * section.width()];
        for (int x = 0; x < section.width(); x++) {
            for (int z = 0; z < section.width(); z++) {
                List<DhApiTerrainDataPoint> column = cubeColumn(section, terrain, x0 + x * stride, z0 + z * stride);
                if (column == null) return;
                columns[x * section.width() + z] = column;
            }
        }
        for (int x = 0; x < section.width(); x++) {
            for (int z = 0; z < section.width(); z++) {
                pooled.setApiDataPointColumn(x, z, EDhApiWorldGenerationStep.SURFACE, columns[x * section.width() + z]);
            }
        }
        // For the same first sections, reads column 0,0 back from pooled and logs it as it was
        // stored.
        if (CUBE_SECTIONS_LOGGED.get() <= 12) {
            StringBuilder stored = new StringBuilder();
            try {
                for (DhApiTerrainDataPoint point : pooled.getApiDataPointColumn(0, 0)) {
                    stored.append(' ').append(point.bottomYBlockPos).append("..").append(point.topYBlockPos)
                            .append(point.blockStateWrapper == null ? ""
                                    : "=" + point.blockStateWrapper.getSerialString());
                }
            } catch (Exception e) {
                stored.append(" (read back failed: ").append(e).append(')');
            }
            BetterCubicChunks.LOGGER.debug("DH cube section detail {} at blocks {},{} Y {}..{}: column 0,0 as stored:{}",
                    section.detail(), x0, z0, section.minY(), section.maxY(), stored);
        }
    }

    /** How many cube sections have been counted for debug logging; only the first few are logged. */
    private static final AtomicInteger CUBE_SECTIONS_LOGGED = new AtomicInteger();

    /** Cube sections coarser than this detail level are drawn as sky; set by the system property. */
    private static final int CUBE_MAX_DETAIL = Integer.getInteger("bcc.dhCubeMaxDetail", 12);

    /**
     * The sky light on a floor under {@code waterDepth} blocks of water, with {@code surfaceLight} above
     * it: half a level less per block of depth, never below 6.
     */
    private static int floorLightUnderWater(int surfaceLight, int waterDepth) {
        // Example: surface light 15 under 10 blocks of water gives 10; under 30 blocks it gives 0,
        // which is raised to 6.
        return Math.max(6, surfaceLight - waterDepth / 2);
    }

    /** {@link #floorLightUnderWater(int, int)} under a full 15 of daylight. */
    private static int floorLightUnderWater(int waterDepth) {
        return floorLightUnderWater(15, waterDepth);
    }

    /**
     * The data column at one block X/Z of the section. Well inside the cube's faces the column runs from
     * the up face's surface down to the down face's underside; nearer the edges each stride block is
     * read in its own cube frame; beyond any terrain it is all air. Null when a terrain cell cannot be
     * read.
     */
    private List<DhApiTerrainDataPoint> cubeColumn(Section section, CubeTerrain terrain, int blockX, int blockZ) {
        // The builder spans exactly the section and starts at its top, so every run is clipped to
        // the section.
        RunBuilder out = new RunBuilder(section.minY(), section.maxY(), section.maxY());
        int half = terrain.solidHalf();
        int maxHeight = terrain.maxHeight();
        final int stride = section.stride();
        // The block of the stride cell farthest from the origin on each axis.
        final int outerX = Math.abs(blockX) >= Math.abs(blockX + stride - 1) ? blockX : blockX + stride - 1;
        final int outerZ = Math.abs(blockZ) >= Math.abs(blockZ + stride - 1) ? blockZ : blockZ + stride - 1;
        // 2x + 1 is twice the distance of the block centre from the origin, so blocks 7 and -8
        // both give 15 and the reach test below is symmetric about the origin.
        final int twiceMax = Math.max(Math.abs(2 * outerX + 1), Math.abs(2 * outerZ + 1));
        // Tree canopies are only drawn at detail 6 and finer.
        final boolean canopy = section.detail() <= 6;
        final CubeTerrain.Cell cell = new CubeTerrain.Cell();
        BlockState water = Blocks.WATER.defaultBlockState();
        // Well inside the faces: the column crosses only the up face at the top and the down face at the
        // bottom, so two cell reads describe it.
        if (outerX >= -half + 13 && outerX <= half - 14 && outerZ >= -half + 13 && outerZ <= half - 14) {
            // A failed read makes the whole column null, and cubeSection then writes nothing for
            // the section.
            if (!terrain.cell(CubeFrame.UP, blockX, blockZ, stride, cell)) return null;
            // No terrain in this cell.
            if (cell.base == CubeTerrain.NO_SURFACE) {
                out.add(air, defaultBiome, 15, 0, section.maxY() - section.minY());
                return out.finish();
            }
            Holder<Biome> biome = cell.biome != null ? cell.biome : defaultBiome;
            // topSolid is the Y of the top solid block: the cell's base plus its height.
            int topSolid = cell.base + cell.height;
            // Runs are written top down.
            CubeColumnCursor cursor = new CubeColumnCursor(out, biome, section.maxY());
            // Full sky on dry land; darker under water.
            int floorSky = 15;
            if (cell.hasWater()) {
                // waterTop is the Y of the highest water block; air runs down to the block just
                // above it.
                int waterTop = cell.base + cell.water;
                cursor.down(air, 15, waterTop + 1);
                // A frozen sea is ice over water.
                if (cell.frozen) {
                    // With ice, the ice block sits at waterTop and the water under it gets sky
                    // light 14.
                    cursor.down(Blocks.ICE.defaultBlockState(), 15, waterTop);
                    cursor.down(water, 14, topSolid + 1);
                } else {
                    cursor.down(water, 15, topSolid + 1);
                }
                // Water stops sky: the seabed reads dark, the deeper the darker.
                floorSky = floorLightUnderWater(cell.waterDepth());
            } else {
                // Leaves over forest columns.
                if (canopy && cell.tree != null && cell.forest > 0.45) {
                    // Leaves cover topSolid + 4 to topSolid + 7, with three air blocks between
                    // them and the top block.
                    cursor.down(air, 15, topSolid + 8);
                    cursor.down(cell.tree.leaves(), 15, topSolid + 4);
                }
                cursor.down(air, 15, topSolid + 1);
            }
            cursor.down(cell.top, floorSky, topSolid);
            // Layers 1 to 3 under the top are one block each, and layer 4 runs down to
            // DEEPSLATE_DEPTH below the top; all of them get no sky.
            cursor.down(terrain.blockAt(cell, 1), 0, topSolid - 1);
            cursor.down(terrain.blockAt(cell, 2), 0, topSolid - 2);
            cursor.down(terrain.blockAt(cell, 3), 0, topSolid - 3);
            cursor.down(terrain.blockAt(cell, 4), 0, topSolid - CubeTerrain.DEEPSLATE_DEPTH);
            // The underside, read from the down face.
            if (!terrain.cell(CubeFrame.DOWN, blockX, -blockZ - 1, stride, cell)) return null;
            Holder<Biome> biomeDown = cell.biome != null ? cell.biome : defaultBiome;
            // Example: a down-face base of 40 and height of 10 put the underside's top block at
            // -51.
            int bottomSolid = -(cell.base + cell.height) - 1;
            // The interior between the two faces' layered shells is one run of layer
            // DEEPSLATE_DEPTH + 1, still in the up face's biome; the biome switches to the down
            // face's only after it.
            cursor.down(terrain.blockAt(cell, CubeTerrain.DEEPSLATE_DEPTH + 1), 0, bottomSolid + CubeTerrain.DEEPSLATE_DEPTH + 1);
            cursor.biome = biomeDown;
            cursor.down(terrain.blockAt(cell, 4), 0, bottomSolid + 4);
            cursor.down(terrain.blockAt(cell, 3), 0, bottomSolid + 3);
            cursor.down(terrain.blockAt(cell, 2), 0, bottomSolid + 2);
            cursor.down(terrain.blockAt(cell, 1), 0, bottomSolid + 1);
            if (cell.hasWater()) {
                // waterBottom is the mirrored water surface: the water runs from just under the
                // underside's top block down to it, and with ice the ice takes that lowest block.
                int waterBottom = -(cell.base + cell.water) - 1;
                cursor.down(cell.top, floorLightUnderWater(cell.waterDepth()), bottomSolid);
                // On the underside the ice is the lowest water block.
                if (cell.frozen) {
                    cursor.down(water, 14, waterBottom + 1);
                    cursor.down(Blocks.ICE.defaultBlockState(), 15, waterBottom);
                } else {
                    cursor.down(water, 15, waterBottom);
                }
            } else {
                cursor.down(cell.top, 15, bottomSolid);
            }
            // Whatever remains below the underside is air down to the section bottom.
            cursor.down(air, 15, section.minY());
        } else if (twiceMax <= 2 * (half + maxHeight) + 1) {
            // Near the edges: each stride block is read in the cube frame it lies in.
            for (int y = section.maxY() - stride; y >= section.minY(); y -= stride) {
                int outerY = Math.abs(y) >= Math.abs(y + stride - 1) ? y : y + stride - 1;
                CubeFrame frame = CubeFrame.ofBlock(outerX, outerY, outerZ);
                int u = frame.localBlockX(outerX, outerY, outerZ);
                int w = frame.localBlockY(outerX, outerY, outerZ);
                int v = frame.localBlockZ(outerX, outerY, outerZ);
                if (!terrain.cell(frame, u, v, stride, cell)) return null;
                Holder<Biome> biome = cell.biome != null ? cell.biome : defaultBiome;
                // depth counts blocks below the face's terrain top: 0 is the top block, negative
                // means above the terrain, and a cell with NO_SURFACE always counts as above.
                int depth = cell.base == CubeTerrain.NO_SURFACE ? -1 : cell.base + cell.height - w;
                if (depth < 0) {
                    // Above the terrain, blocks at or below the face's water level are water.
                    if (cell.base != CubeTerrain.NO_SURFACE && cell.hasWater() && w <= cell.base + cell.water) {
                        // Ice only on the top water block of a frozen sea.
                        int below = cell.base + cell.water - w;
                        out.add(below == 0 && cell.frozen ? Blocks.ICE.defaultBlockState() : water,
                                biome, 15, 0, stride);
                    } else {
                        out.add(air, biome, 15, 0, stride);
                    }
                } else {
                    // Only the top block sees sky, dimmed under water; deeper blocks get 0.
                    int sky = depth == 0 ? (cell.hasWater() ? floorLightUnderWater(cell.waterDepth()) : 15) : 0;
                    out.add(terrain.blockAt(cell, depth), biome, sky, 0, stride);
                }
            }
        } else {
            // Beyond any terrain: all air.
            out.add(air, defaultBiome, 15, 0, section.maxY() - section.minY());
        }
        return out.finish();
    }

    /** Writes runs top down, each one down to a given Y; empty runs are skipped. */
    private final class CubeColumnCursor {
        private final RunBuilder out;
        private Holder<Biome> biome;
        private int y;

        CubeColumnCursor(RunBuilder out, Holder<Biome> biome, int top) {
            this.out = out;
            this.biome = biome;
            y = top;
        }

        /**
         * Example: at y 70, down(state, 15, 64) adds six blocks covering 64..69 and moves y to 64.
         * A toY at or above y adds nothing and leaves y where it is, so layer bounds that overlap
         * never write twice.
         */
        void down(BlockState state, int sky, int toY) {
            int count = y - toY;
            if (count > 0) {
                out.add(state, biome, sky, 0, count);
                y = toY;
            }
        }
    }

    /** Per-request facts from the server. */
    private record ServerAnswer(
        /** Chunks still to be generated, indexed dx + widthInChunks * dz; null when none are. */
        boolean @Nullable [] coming,

        /** Whether players are out in daylight. */
        boolean playersInDaylight,

        /** Occlusion data per chunk, indexed like {@code coming}; may be null. */
        int @Nullable [] @Nullable [] occlusion
    ) {
        /**
         * Used when the server is not asked, or fails to answer in time: nothing is coming,
         * players are not in daylight, and there is no occlusion.
         */
        static final ServerAnswer NONE = new ServerAnswer(null, false, null);

        /**
         * Null when no chunk had occlusion data or this chunk had none.
         */
        int @Nullable [] occlusionOf(int dx, int dz, int widthInChunks) {

            return occlusion == null ? null : occlusion[dx + widthInChunks * dz];
        }
    }

    /**
     * For detailed sections, asks the server which columns are coming, whether the players are in daylight and the
     * occlusion heights of loaded columns reaching above the section. Answers are kept a few seconds per section.
     */
    private CompletableFuture<ServerAnswer> serverAnswer(Section section, int widthInChunks)
    {
        // Only cubic server levels can answer. Other levels, and sections coarser than
        // OCCLUSION_ANSWER_MAX_DETAIL, get NONE at once.
        CubicServerLevel cubic = (this.level instanceof ICubicServerLevel cubicLevel) ? cubicLevel.bcc$cubic() : null;
        if (cubic == null || section.detail() > OCCLUSION_ANSWER_MAX_DETAIL)
        {
            return CompletableFuture.completedFuture(ServerAnswer.NONE);
        }
        // Coming chunks are asked for only at detail 0; coarser sections gather occlusion only.
        boolean askComing = section.detail() == 0;
        // Y is bucketed by 64 blocks, so sections of the same detail whose minY falls in the same
        // 64-block band at the same lodX and lodZ share one kept answer.
        long sectionKey = CubePos.asLong(section.lodX(), ((section.minY() >> 6) << 2) | section.detail(), section.lodZ());
        long now = System.currentTimeMillis();
        // Reuse a recent answer for this section.
        Long answered = this.answeredAt.get(sectionKey);
        // Answers older than 4 seconds are asked for again. The two maps are written one after the
        // other, so a time can exist without its answer, and that case asks again too.
        if (answered != null && now - answered < ANSWER_KEPT_MS)
        {
            ServerAnswer kept = this.lastAnswer.get(sectionKey);
            if (kept != null) return CompletableFuture.completedFuture(kept);
        }
        // Cubes spanned by the section; maxY is exclusive, so a section at 0..64 spans cubes 0 to
        // 3.
        int minCube = section.minY() >> 4;
        int maxCube = (section.maxY() - 1) >> 4;
        // The reads run as a task on the server thread. After 2 seconds, or on any failure, the
        // request goes on with NONE.
        return this.level.getServer().submit(() ->
        {
            boolean[] coming = new boolean[widthInChunks * widthInChunks];
            boolean any = false;
            int[][] occlusion = null;
            for (int dz = 0; dz < widthInChunks; dz++)
            {
                for (int dx = 0; dx < widthInChunks; dx++)
                {
                    int chunkX = section.chunkMinX() + dx;
                    int chunkZ = section.chunkMinZ() + dz;
                    if (askComing)
                    {
                        // Coming only when every spanned cube of the column is coming.
                        coming[dx + widthInChunks * dz] = true;
                        for (int cy = minCube; cy <= maxCube; cy++)
                        {
                            // One cube of the column that is not coming makes the whole chunk
                            // count as not coming.
                            if (!cubic.isComing(CubePos.asLong(chunkX, cy, chunkZ))) { coming[dx + widthInChunks * dz] = false; break; }
                        }
                        any |= coming[dx + widthInChunks * dz];
                    }
                    // Occlusion heights are sent only for loaded columns whose occlusion reaches above this section.
                    if (this.level.getChunkSource().getChunkNow(chunkX, chunkZ) instanceof ICubicColumn cubicColumn &&
                            cubicColumn.bcc$state() instanceof CubicColumnState state &&
                            state.maxOcclusionHeight() > section.maxY())
                    {
                        int[] heights = new int[256];
                        for (int lz = 0; lz < 16; lz++)
                        {
                            for (int lx = 0; lx < 16; lx++)
                            {
                                heights[lx + 16 * lz] = state.occlusionHeight(lx, lz);
                            }
                        }
                        if (occlusion == null) occlusion = new int[widthInChunks * widthInChunks][];
                        occlusion[dx + widthInChunks * dz] = heights;
                    }
                }
            }
            // coming is kept only when at least one chunk is coming, so callers can test it for
            // null.
            ServerAnswer answer = new ServerAnswer(any ? coming : null, playersInDaylight(), occlusion);
            // Both maps are cleared together once they exceed MAX_ANSWERS_KEPT entries.
            if (this.answeredAt.size() > MAX_ANSWERS_KEPT) { this.answeredAt.clear(); this.lastAnswer.clear(); }
            this.answeredAt.put(sectionKey, now);
            this.lastAnswer.put(sectionKey, answer);
            return answer;
        }).orTimeout(2, TimeUnit.SECONDS).exceptionally(e -> ServerAnswer.NONE);
    }

    /**
     * True when there are players and none of them stands where the sky light is 0.
     */
    private boolean playersInDaylight()
    {
        List<ServerPlayer> players = this.level.players();
        // An empty level counts as not in daylight, so the daylight deferral never applies when
        // nobody is online.
        if (players.isEmpty()) return false;
        LayerLightEventListener sky =
                this.level.getLightEngine().getLayerListener(LightLayer.SKY);
        for (ServerPlayer player : players)
        {
            // One player standing where sky light is 0 makes the answer false.
            if (sky.getLightValue(player.blockPosition()) == 0) return false;
        }
        return true;
    }

    /** Time and content of the last server answer per section. */
    private final Map<Long, Long> answeredAt = new ConcurrentHashMap<>();
    private final Map<Long, ServerAnswer> lastAnswer = new ConcurrentHashMap<>();
    private static final long ANSWER_KEPT_MS = 4000L;
    /** Bounds the answer stores: past this size they are cleared wholesale. */
    private static final int MAX_ANSWERS_KEPT = 4096;
    /** Highest detail level for which the server is asked at all. */
    private static final int OCCLUSION_ANSWER_MAX_DETAIL = 2;
    private static final int SHADED = Integer.MAX_VALUE;

    /** How far below the lowest preliminary surface a section must end to count as underground. */
    private static final int UNDERGROUND_MARGIN = 64;
    /** Water depth from which a column counts as open water. */
    private static final int SOURCE_OPEN_WATER_DEPTH = 4;

    /**
     * The shade reference Y of a column: 256 below the low end of its preliminary surface range,
     * or {@code MIN_VALUE} when the column has no preliminary range.
     */
    private static int groundShadeY(int @Nullable [] prelim)
    {
        return prelim == null ? Integer.MIN_VALUE : prelim[0] - CubicColumnState.GROUND_SHADE_MARGIN;
    }

    /**
     * The same reference for a given surface Y; without one, the terrain band floor when there is a band,
     * otherwise {@code MIN_VALUE}.
     */
    private int groundShadeY(int surfaceY)
    {
        // Example: surface 70 gives 70 minus GROUND_SHADE_MARGIN. An unknown surface falls back to
        // the band floor, so sky still cannot reopen below it.
        if (surfaceY != Integer.MIN_VALUE) return surfaceY - CubicColumnState.GROUND_SHADE_MARGIN;
        return this.terrainMin < this.terrainMax ? this.terrainMin : Integer.MIN_VALUE;
    }

    /**
     * True when the section lies wholly below the terrain band, or ends at least {@link #UNDERGROUND_MARGIN} below the
     * lowest preliminary surface of its columns.
     */
    private boolean underground(Section section, int widthInChunks)
    {
        // A section lying entirely at or below the terrain floor counts as underground; skip the prelim probe.
        if (this.hasBand && this.terrainMin < this.terrainMax && section.maxY() <= this.terrainMin) return true;
        // Any chunk without a preliminary range makes the section not underground.
        int lowest = Integer.MAX_VALUE;
        for (int dz = 0; dz < widthInChunks; dz++)
        {
            for (int dx = 0; dx < widthInChunks; dx++)
            {
                int[] prelim = prelimRange(section.chunkMinX() + dx, section.chunkMinZ() + dz);
                if (prelim == null) return false;
                lowest = Math.min(lowest, prelim[0]);
            }
        }
        // Example: a lowest preliminary surface of 62 makes sections ending at -2 or lower
        // underground.
        return section.maxY() <= lowest - UNDERGROUND_MARGIN;
    }

    /**
     * Generate the section from its chunk columns, skipping the columns the server reports as coming.
     */
    private CompletableFuture<Void> generateChunks(Section section, IDhApiFullDataSource pooled, ExecutorService pool,
            Consumer<IDhApiFullDataSource> resultConsumer)
    {
        // Chunks covered per side: 32 columns at stride 4 are 128 blocks, which is 8 chunks. A
        // section narrower than a chunk still counts as one.
        int widthInChunks = Math.max(1, (section.width() * section.stride()) / 16);
        long start = System.nanoTime();
        // The server answer comes first; everything after it runs on the pool.
        return serverAnswer(section, widthInChunks).thenComposeAsync(answer ->
                generateChunks(section, pooled, pool, resultConsumer, widthInChunks, answer, start), pool);
    }

    /**
     * Second stage once the answer is in: underground sections are deferred or roughed, and the
     * rest are generated chunk by chunk, decorated, lit and encoded.
     */
    private CompletableFuture<Void> generateChunks(Section section, IDhApiFullDataSource pooled, ExecutorService pool,
            Consumer<IDhApiFullDataSource> resultConsumer, int widthInChunks, ServerAnswer answer, long start)
    {
        // pooled goes back unwritten, and DH_DEFERRED counts the section's chunks.
        if (answer.playersInDaylight() && underground(section, widthInChunks))
        {
            // While the players are in daylight, underground sections are deferred.
            CubicStats.DH_DEFERRED.addAndGet(widthInChunks * widthInChunks);
            resultConsumer.accept(pooled);
            return CompletableFuture.completedFuture(null);
        }
        // Underground sections are filled roughly from the density runs.
        if (this.densityRuns != null && underground(section, widthInChunks))
        {
            try
            {
                roughSection(section, pooled);
            }
            catch (Exception e)
            {
                BetterCubicChunks.LOGGER.error("Distant Horizons cave generation at chunk [{}, {}] Y {}..{} failed",
                        section.chunkMinX(), section.chunkMinZ(), section.minY(), section.maxY(), e);
            }

            long nanos = System.nanoTime() - start;
            CubicStats.DH_ROUGH.record(nanos);
            if (BccConfig.get().debugLogging() && nanos > 50_000_000L)
            {
                BetterCubicChunks.LOGGER.info("DH cave cubic LOD at chunk [{}, {}] Y {}..{}: {} ms",
                        section.chunkMinX(), section.chunkMinZ(), section.minY(), section.maxY(), nanos / 1_000_000);
            }
            resultConsumer.accept(pooled);
            return CompletableFuture.completedFuture(null);
        }

        boolean[] coming = answer.coming();
        List<CompletableFuture<ChunkColumn>> futures = new ArrayList<>(widthInChunks * widthInChunks);
        int skipped = 0;
        for (int dz = 0; dz < widthInChunks; dz++)
        {
            for (int dx = 0; dx < widthInChunks; dx++)
            {
                // Coming chunks get no generation task; their columns are roughed in after the
                // others finish.
                if (coming != null && coming[dx + widthInChunks * dz])
                {
                    skipped++;
                    continue;
                }
                int chunkX = section.chunkMinX() + dx;
                int chunkZ = section.chunkMinZ() + dz;
                // One pool task per remaining chunk. Each returns a column, null after a failure,
                // or DEFERRED.
                futures.add(CompletableFuture.supplyAsync(() -> generateChunkColumn(section, chunkX, chunkZ), pool));
            }
        }
        int totalSkipped = skipped;

        // Runs once every column task is done. Failed columns are left out, and a deferred one
        // stops the whole section.
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenRun(() ->
        {
            List<ChunkColumn> columns = new ArrayList<>(futures.size());
            boolean deferred = false;
            for (CompletableFuture<ChunkColumn> future : futures)
            {
                ChunkColumn column = future.join();
                if (column == DEFERRED) { deferred = true; continue; }
                if (column != null) columns.add(column);
            }
            if (deferred)
            {
                // At least one column was deferred; hand the section back without encoding any column.
                resultConsumer.accept(pooled);
                return;
            }

            int stride = section.stride();

            // Coming chunks were not generated here; fill their columns roughly.
            if (coming != null)
            {
                try
                {
                    for (int dz = 0; dz < widthInChunks; dz++)
                    {
                        for (int dx = 0; dx < widthInChunks; dx++)
                        {
                            if (coming[dx + widthInChunks * dz])
                            {
                                // Example: stride 2 gives 8 data columns per chunk, so chunk dx 1
                                // covers data columns 8 to 15. At strides over 16 a chunk still
                                // gets one column.
                                int columnsPerChunk = Math.max(1, 16 / stride);
                                roughColumns(section, pooled, dx * columnsPerChunk, (dx + 1) * columnsPerChunk, dz * columnsPerChunk, (dz + 1) * columnsPerChunk);
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    BetterCubicChunks.LOGGER.error("Distant Horizons rough fill of coming chunks at [{}, {}] Y {}..{} failed",
                            section.chunkMinX(), section.chunkMinZ(), section.minY(), section.maxY(), e);
                }
            }

            // Nothing was generated, as every chunk was coming or failed. Any rough fills already
            // written stay in pooled.
            if (columns.isEmpty())
            {
                CubicStats.DH_SKIPPED.addAndGet(totalSkipped);
                resultConsumer.accept(pooled);
                return;
            }

            // Decoration runs before lighting, so the light is computed over the decorated blocks.
            if (DECORATE_LODS) decorateRequest(columns);

            // The flood-filled light is built only at detail 0; coarser sections take sky from the
            // roof gap of each column.
            SectionLight light = (section.detail() == 0) ? sectionLight(section, columns, widthInChunks, answer) : null;

            for (ChunkColumn column : columns)
            {
                try
                {
                    int dx = column.column().getPos().x - section.chunkMinX();
                    int dz = column.column().getPos().z - section.chunkMinZ();
                    // Example: chunk dx 1 at stride 2 starts at data column 8. Occlusion heights
                    // of that chunk, when present, mark shaded columns.
                    encodeChunk(section, column, pooled, dx * 16 / stride, dz * 16 / stride, stride, answer.occlusionOf(dx, dz, widthInChunks), light);
                }
                catch (Exception e)
                {
                    BetterCubicChunks.LOGGER.error("Distant Horizons encoding of chunk {} Y {}..{} failed",
                            column.column().getPos(), section.minY(), section.maxY(), e);
                }
            }

            long nanos = System.nanoTime() - start;
            CubicStats.DH_LOD.record(nanos);
            CubicStats.DH_SKIPPED.addAndGet(totalSkipped);
            if (BccConfig.get().debugLogging())
            {
                BetterCubicChunks.LOGGER.info("DH chunk cubic LOD at chunk [{}, {}] Y {}..{} ({} columns, {} coming, {} air): {} ms",
                        section.chunkMinX(), section.chunkMinZ(), section.minY(), section.maxY(), columns.size(), totalSkipped, airColumns(columns), nanos / 1_000_000);
            }
            resultConsumer.accept(pooled);
        });
    }

    /** Counters for the source-chunk log. */
    private final AtomicLong sourceChunkSections = new AtomicLong();
    /**
     * These counters are reset each time logSourceChunks prints them.
     */
    private final AtomicLong sourceChunkDescribed = new AtomicLong();
    private final AtomicLong sourceChunkAreas = new AtomicLong();
    private final AtomicLong sourceChunkAreaChunks = new AtomicLong();
    private final AtomicLong sourceChunkTerrainNanos = new AtomicLong();
    private final AtomicLong sourceChunkDecorationNanos = new AtomicLong();
    private final AtomicLong sourceChunkEncodeNanos = new AtomicLong();
    private final AtomicLong sourceChunkPasses = new AtomicLong();
    private final AtomicLong sourceChunkLastLog = new AtomicLong(System.currentTimeMillis());
    /**
     * Sections encoded per detail level; details 7 and above share the last slot.
     */
    private final int[] sourceChunkSectionsByDetail = new int[8];
    /**
     * Shared completed future returned by source-chunk passes that finished on the calling thread.
     */
    private static final CompletableFuture<Void> SOURCE_DONE = CompletableFuture.completedFuture(null);
    /** How many generated source areas are kept. */
    private static final int SOURCE_AREAS_KEPT = 12;

    /**
     * Unlike chunkGenAllowedFor this does not require detail 0; the detail limit comes from
     * sourceChunksDetail.
     */
    private static boolean sourceChunkGenAllowed(EDhApiDistantGeneratorMode mode)
    {
        EDhApiGeneratorPlan plan = plan();
        return plan.chunkGenEnabled && (!plan.surfaceGenEnabled || mode != EDhApiDistantGeneratorMode.PRE_EXISTING_ONLY);
    }

    /**
     * Serve a section in source-chunk mode after one server answer. If the pass fails for a reason other than a
     * deferral, the section falls back to its description. A pass that ran across a cache epoch change re-queues
     * its section.
     */
    private CompletableFuture<Void> generateSourceChunks(Section section, IDhApiFullDataSource pooled, ExecutorService pool,
            Consumer<IDhApiFullDataSource> resultConsumer)
    {
        int widthInChunks = Math.max(1, (section.width() * section.stride()) / 16);
        return serverAnswer(section, widthInChunks).thenComposeAsync(answer ->
        {
            long start = System.nanoTime();
            // Epoch read before the pass. A change during it re-queues the section after it has
            // been handed back.
            long epochAtStart = this.cacheEpoch.get();
            CompletableFuture<Void> made;
            try
            {
                // sourceChunkSection may finish on this thread or return a future for an area
                // still being built. A throw is turned into a failed future so that handle sees it
                // either way.
                made = sourceChunkSection(section, pooled, widthInChunks, answer, pool);
            }
            catch (Exception e)
            {
                made = CompletableFuture.failedFuture(e);
            }

            return made.handle((nothing, failure) ->
            {
                // A deferral is not treated as a failure: the section is handed back as it stands,
                // without the fallback description.
                if (failure != null && GenerationDeferredException.find(failure) == null)
                {
                    // Only the first such failure is logged; every failing section still gets the
                    // description below.
                    if (SOURCE_CHUNKS_FAILURE_LOGGED.compareAndSet(false, true))
                    {
                        BetterCubicChunks.LOGGER.error("Distant Horizons generation of the described surface at chunk [{}, {}] Y {}..{} detail {} failed; such sections keep their description",
                                section.chunkMinX(), section.chunkMinZ(), section.minY(), section.maxY(), section.detail(), failure);
                    }

                    try
                    {
                        sourceSection(section, pooled);
                    }
                    // A failing fallback is ignored; the section is still handed back.
                    catch (Exception e) { }
                }
                CubicStats.DH_LOD.record(System.nanoTime() - start);
                resultConsumer.accept(pooled);
                if (this.cacheEpoch.get() != epochAtStart)
                {
                    requeueLater(section);
                }
                return null;
            });
        }, pool);
    }

    /** A square of chunk columns, {@code side} per side, starting at the given chunk, read under one cache epoch. */
    private record SourceArea(ChunkColumn[] columns, int side, int chunkMinX, int chunkMinZ, long epoch) {
        /**
         * Example: side 10 starting at chunk (4, 6) puts chunk (5, 8) at index 1 + 10 * 2 = 21.
         * Callers must stay inside the square.
         */
        ChunkColumn at(int chunkX, int chunkZ) {
            return columns[(chunkX - chunkMinX) + side * (chunkZ - chunkMinZ)];
        }
    }

    /** Source areas being built, shared with callers asking for the same key meanwhile. */
    private final Map<SurfaceKey, CompletableFuture<SourceArea>> sourceAreasInTheMaking = new ConcurrentHashMap<>();

    /**
     * One source-chunk pass: describes the section from the preliminary surface where a column has no preliminary
     * range, the area is open water or the section lies out of reach of the surface; otherwise generates the area
     * around the section (coming chunks aside) and encodes it.
     */
    private CompletableFuture<Void> sourceChunkSection(Section section, IDhApiFullDataSource pooled, int widthInChunks,
            ServerAnswer answer, ExecutorService pool)
    {
        // A null grid means the source could not answer a column; pooled is left unwritten.
        SourceGrid grid = sourceGrid(section);
        if (grid == null) return SOURCE_DONE;
        int width = section.width();
        int ring = SOURCE_RING;
        // The area reaches SOURCE_RING chunks beyond the section on every side, so the section's
        // own chunks have neighbours in byKey during decoration.
        int side = widthInChunks + 2 * ring;
        int x0 = section.chunkMinX() - ring;
        int z0 = section.chunkMinZ() - ring;
        int[][] ranges = new int[side * side][];
        int lowest = Integer.MAX_VALUE;
        int highest = Integer.MIN_VALUE;
        boolean openWater = true;
        for (int dz = 0; dz < side; dz++)
        {
            for (int dx = 0; dx < side; dx++)
            {
                int[] range = prelimRange(x0 + dx, z0 + dz);
                // One chunk without a range, ring included, makes the whole section a description
                // from the grid.
                if (range == null)
                {
                    sourceColumns(section, pooled, grid, 0, width, 0, width, EDhApiWorldGenerationStep.SURFACE);
                    return SOURCE_DONE;
                }
                ranges[dx + side * dz] = range;
                lowest = Math.min(lowest, range[0]);
                highest = Math.max(highest, range[1]);
                // Open water requires every chunk, ring included, to report a shallowest water
                // depth of at least SOURCE_OPEN_WATER_DEPTH; a two-element range never counts.
                openWater &= range.length > 2 && range[2] >= SOURCE_OPEN_WATER_DEPTH;
            }
        }
        lowest -= SOURCE_RANGE_SLACK;
        highest += SOURCE_RANGE_SLACK;
        // Example: ranges 40..90 widen to 32..98 with the slack, and the area is generated when
        // the section starts below 98 + SOURCE_REACH_UP and ends above 0.
        if (!openWater && section.minY() < highest + SOURCE_REACH_UP && section.maxY() > lowest - 32)
        {
            // Coming chunks are taken from the answer only at detail 0, where they were asked for.
            boolean[] coming = section.detail() == 0 ? answer.coming() : null;
            int toMake = widthInChunks * widthInChunks;
            if (coming != null)
            {
                // Coming chunks are only described.
                int columnsPerChunk = Math.max(1, 16 / section.stride());
                for (int dz = 0; dz < widthInChunks; dz++)
                {
                    for (int dx = 0; dx < widthInChunks; dx++)
                    {
                        if (coming[dx + widthInChunks * dz])
                        {
                            sourceColumns(section, pooled, grid, dx * columnsPerChunk, (dx + 1) * columnsPerChunk,
                                    dz * columnsPerChunk, (dz + 1) * columnsPerChunk, EDhApiWorldGenerationStep.SURFACE);
                            toMake--;
                        }
                    }
                }
            }
            // Every chunk is coming, so all were described and nothing is generated.
            if (toMake == 0)
            {
                CubicStats.DH_SKIPPED.addAndGet(widthInChunks * widthInChunks);
                return SOURCE_DONE;
            }
            CubicStats.DH_SKIPPED.addAndGet(widthInChunks * widthInChunks - toMake);
            // Returns a cached area built under the current epoch, one another thread is building,
            // or one built here.
            CompletableFuture<SourceArea> area = sourceArea(section, x0, z0, side, ranges);
            // A finished area is encoded on this thread; otherwise encoding waits for it on the
            // pool.
            if (area.isDone())
            {
                encodeSourceSection(section, pooled, grid, area.join(), widthInChunks, coming, answer);
                return SOURCE_DONE;
            }
            return area.thenAcceptAsync(made -> encodeSourceSection(section, pooled, grid, made, widthInChunks, coming,
                    answer), pool);
        }
        // Out of reach of the surface, or open water: the grid alone describes the section, stored
        // as FEATURES like the generated sections.
        sourceColumns(section, pooled, grid, 0, width, 0, width, EDhApiWorldGenerationStep.FEATURES);
        this.sourceChunkDescribed.incrementAndGet();
        logSourceChunks();
        return SOURCE_DONE;
    }

    /**
     * Encodes one section into {@code pooled}: at detail 0 chunk by chunk from snapshots, otherwise
     * one point per {@code stride x stride} blocks, from the source grid over open water and by
     * merging the blocks elsewhere.
     */
    private void encodeSourceSection(
        Section section, IDhApiFullDataSource pooled, SourceGrid grid,
        SourceArea area, int widthInChunks, boolean @Nullable [] coming,
        ServerAnswer answer
    ) {
        long start = System.nanoTime();
        int width = section.width();
        int stride = section.stride();
        // extendedTop lets the walk start up to reopen blocks above the section, so the light
        // state reaching the section top is the one walked from above.
        int reopen = skyReopenGap();
        int extendedTop = Math.max(section.maxY(), Math.min(levelMax, section.maxY() + reopen));
        if (section.detail() == 0) {
            List<ChunkColumn> made = new ArrayList<>(widthInChunks * widthInChunks);
            for (int dz = 0; dz < widthInChunks; dz++) {
                for (int dx = 0; dx < widthInChunks; dx++) {
                    if (coming == null || !coming[dx + widthInChunks * dz]) {
                        made.add(area.at(section.chunkMinX() + dx, section.chunkMinZ() + dz));
                    }
                }
            }
            SectionLight light = sectionLight(section, made, widthInChunks, answer);
            // Detail 0 is encoded in pieces of four cubes, 64 blocks high. floorDiv keeps negative
            // Y right: minY -64 is piece -1.
            int pieceY = Math.floorDiv(section.minY(), 64);
            for (ChunkColumn column : made) {
                int relX = (column.column().getPos().x - section.chunkMinX()) * 16;
                int relZ = (column.column().getPos().z - section.chunkMinZ()) * 16;

                DhCubicHandOff.Snapshot snapshot = scratchSnapshot(column, pieceY, light);
                DhCubicHandOff.Light pieceLight = new DhCubicHandOff.Light(snapshot);
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        int columnX = relX + x;
                        int columnZ = relZ + z;
                        // Chunk columns that fall past the section width are skipped.
                        if (columnX >= width || columnZ >= width) {
                            continue;
                        }
                        List<DhApiTerrainDataPoint> points = new ArrayList<>(8);
                        DhCubicHandOff.encodeColumn(
                            handOffWrappers, snapshot, pieceLight, x, z, section.minY(), points
                        );
                        pooled.setApiDataPointColumn(columnX, columnZ, EDhApiWorldGenerationStep.FEATURES, points);
                    }
                }
            }
        } else {
            // cells holds the chunk column of each block in one stride x stride square, indexed dx
            // + stride * dz.
            ChunkColumn[] cells = new ChunkColumn[stride * stride];
            for (int x = 0; x < width; x++) {
                for (int z = 0; z < width; z++) {
                    int i = x + width * z;
                    int blockX = section.minBlockX() + x * stride;
                    int blockZ = section.minBlockZ() + z * stride;
                    for (int dz = 0; dz < stride; dz++) {
                        for (int dx = 0; dx < stride; dx++) {
                            cells[dx + stride * dz] =
                                area.at((blockX + dx) >> 4, (blockZ + dz) >> 4);
                        }
                    }
                    List<DhApiTerrainDataPoint> points;
                    // Water in the grid is drawn from the grid only when every cell is open water
                    // in the generated chunks as well; otherwise the blocks are merged.
                    if (
                        grid.water()[i] > grid.ground()[i]
                            && sourceOpenWater(cells, blockX, blockZ, stride, grid.water()[i])
                    ) {
                        points = sourceColumnOf(section, grid, x, z, extendedTop, reopen);
                    } else {
                        points = encodeMergedColumn(
                            section, cells, blockX, blockZ, stride, grid.biomes()[i],
                            grid.ground()[i], extendedTop, reopen
                        );
                    }
                    pooled.setApiDataPointColumn(x, z, EDhApiWorldGenerationStep.FEATURES, points);
                }
            }
        }

        sourceChunkSections.incrementAndGet();
        synchronized (sourceChunkSectionsByDetail) {
            // Details above 7 are counted in the last slot.
            sourceChunkSectionsByDetail[Math.min(sourceChunkSectionsByDetail.length - 1, section.detail())]++;
        }
        sourceChunkEncodeNanos.addAndGet(System.nanoTime() - start);
        logSourceChunks();
    }

    /**
     * Merges the cells of one point into a single column, top down, taking the most common
     * non-air state at each height.
     */
    private List<DhApiTerrainDataPoint> encodeMergedColumn(
        Section section, ChunkColumn[] cells, int blockX, int blockZ, int stride,
        Holder<Biome> biome, int ground, int extendedTop, int reopen
    ) {
        RunBuilder runs = new RunBuilder(section.minY(), section.maxY(), extendedTop);
        // The sky cannot reopen below the shade height taken from the grid's ground.
        LightState light = LightState.open(15).shadeBelow(ground - CubicColumnState.GROUND_SHADE_MARGIN);
        int n = cells.length;
        BlockState[] seen = new BlockState[n];
        int[] votes = new int[n];
        // Walks down one cube at a time from extendedTop, clipped to the section's bottom.
        int y = extendedTop - 1;
        while (y >= section.minY()) {
            // Example: y 47 gives cubeBottom 32 and count 16; y 40 gives 32 and 9.
            int cubeBottom = Math.max(section.minY(), y & ~15);
            int count = y - cubeBottom + 1;
            // A cube that is air in every cell, or fill in every cell, is emitted as one run.
            boolean allAir = true, allRock = true;
            for (int k = 0; k < n && (allAir || allRock); k++) {
                ChunkColumn cell = cells[k];
                if (cell.generated(y)) {
                    allRock = false;
                    // An installed cube holding only air counts as air; any other generated cube
                    // keeps this cube from being all air.
                    if (
                        !((ICubicColumn) cell.column()).bcc$rawSections()[cell.column().getSectionIndex(y)]
                            .hasOnlyAir()
                    ) {
                        allAir = false;
                    }
                } else if (cell.rock(y)) {
                    allAir = false;
                } else {
                    allRock = false;
                }
            }
            if (allAir) {
                light.emitOpen(runs, air, biome, count, reopen);
                y = cubeBottom - 1;
                continue;
            }
            if (allRock) {
                light.emitSolid(runs, lodFill, biome, count);
                y = cubeBottom - 1;
                continue;
            }
            // A mixed cube: each height is decided by a plurality vote over the cells.
            for (; y >= cubeBottom; y--) {
                int kinds = 0;
                for (int k = 0; k < n; k++) {
                    ChunkColumn cell = cells[k];
                    BlockState state;
                    if (cell.generated(y)) {
                        LevelChunkSection cube = ((ICubicColumn) cell.column()).bcc$rawSections()[cell.column()
                            .getSectionIndex(y)];
                        if (cube.hasOnlyAir()) {
                            continue;
                        }
                        // Cell k lies at (k % stride, k / stride) in the square, and the mask
                        // turns its block position into chunk-local coordinates.
                        state = cube.getBlockState(
                            (blockX + (k % stride)) & 15, y & 15, (blockZ + (k / stride)) & 15
                        );
                        if (state.isAir()) {
                            continue;
                        }
                    } else if (cell.rock(y)) {
                        state = lodFill;
                    } else {
                        continue;
                    }
                    int j;
                    // Linear search by identity over the states already seen at this height; there
                    // are at most n of them.
                    for (j = 0; j < kinds && seen[j] != state; j++) {
                    }
                    if (j == kinds) {
                        seen[kinds] = state;
                        votes[kinds] = 0;
                        kinds++;
                    }
                    votes[j]++;
                }
                // No solid cell at this height: a single open block of air.
                if (kinds == 0) {
                    light.emitOpen(runs, air, biome, 1, reopen);
                } else {
                    // Ties go to the state seen first, because only a strictly larger count
                    // replaces the leader.
                    int best = 0;
                    for (int j = 1; j < kinds; j++) {
                        if (votes[j] > votes[best]) {
                            best = j;
                        }
                    }
                    light.emitBlock(runs, seen[best], biome, reopen);
                }
            }
        }
        return runs.finish();
    }

    /**
     * Gives the hand-off encoder the same cached wrappers as the rest of this class.
     */
    private final DhCubicHandOff.Wrappers handOffWrappers = new DhCubicHandOff.Wrappers() {
        @Override
        public IDhApiBlockStateWrapper block(BlockState state) {
            return BccCubicDhWorldGenerator.this.blockWrapper(state);
        }

        @Override
        public IDhApiBiomeWrapper biome(Holder<Biome> biome) {
            return BccCubicDhWorldGenerator.this.biomeWrapper(biome);
        }
    };
    /**
     * Built on first use and reused for every snapshot piece below a window that has rock under
     * it. If two threads race, each builds one and the last write stays.
     */
    private volatile PalettedContainer<BlockState> rockStates;
    /**
     * Sections at or below this detail read pre-generated tiles, and aheadMade drops cached grids
     * only up to it.
     */
    static final int AHEAD_MAX_DETAIL = 3;

    /** A cube filled with the LOD fill block, created on first use. */
    private PalettedContainer<BlockState> rockStates() {
        PalettedContainer<BlockState> states = rockStates;
        if (states == null) {
            states = new PalettedContainer<>(Block.BLOCK_STATE_REGISTRY, lodFill,
                PalettedContainer.Strategy.SECTION_STATES);
            rockStates = states;
        }
        return states;
    }

    /** Builds the hand-off snapshot of four cubes of one chunk, with light taken from the section light. */
    @SuppressWarnings("unchecked")
    private DhCubicHandOff.Snapshot scratchSnapshot(ChunkColumn column, int pieceY, SectionLight light) {
        ProtoChunk chunk = column.column();
        CubeGenWindow window = column.window();
        LevelChunkSection[] raw = ((ICubicColumn) chunk).bcc$rawSections();
        // The piece spans four cubes starting at pieceY * 4, 64 blocks in all.
        int firstCubeY = pieceY * 4;
        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();
        PalettedContainer<BlockState>[] states = new PalettedContainer[4];
        PalettedContainerRO<Holder<Biome>>[] biomeLayers = new PalettedContainerRO[4];
        DataLayer[] sky = new DataLayer[4];
        DataLayer[] block = new DataLayer[4];
        for (int c = 0; c < 4; c++) {
            int sectionY = firstCubeY + c;
            // Inside the window the real cube is used, and an all-air cube gets null states.
            if (window.containsSectionY(sectionY)) {
                LevelChunkSection cube = raw[chunk.getSectionIndexFromSectionY(sectionY)];
                states[c] = cube.hasOnlyAir() ? null : cube.getStates();
                biomeLayers[c] = cube.getBiomes();
            } else {
                // Outside the window: fill below it when the column is rock there, and borrow the nearest biomes.
                boolean below = sectionY < window.minSectionY();
                // Outside the window the states are lodFill below a rock-backed window and null
                // elsewhere; the biomes come from the window's bottom cube below it or its top
                // cube above it.
                states[c] = below && column.rockBelow() ? rockStates() : null;
                biomeLayers[c] = raw[chunk.getSectionIndexFromSectionY(below ? window.minSectionY()
                    : window.maxSectionY())].getBiomes();
            }
            DataLayer skyLayer = new DataLayer();
            DataLayer blockLayer = new DataLayer();
            int baseY = sectionY << 4;
            // Light is copied cell by cell from the section light; zero values are left as the
            // layer's initial zero.
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        int skyLight = light.skyAt(minX + x, baseY + y, minZ + z);
                        if (skyLight != 0) {
                            skyLayer.set(x, y, z, skyLight);
                        }
                        int blockLight = light.blockAt(minX + x, baseY + y, minZ + z);
                        if (blockLight != 0) {
                            blockLayer.set(x, y, z, blockLight);
                        }
                    }
                }
            }
            sky[c] = skyLayer;
            block[c] = blockLayer;
        }
        // Light just above the piece, at the first Y of the next piece. Block light there is left
        // at 0.
        byte[] skyAbove = new byte[256];
        byte[] blockAbove = new byte[256];
        int aboveY = (firstCubeY + 4) * 16;
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                skyAbove[x + 16 * z] = (byte) light.skyAt(minX + x, aboveY, minZ + z);
            }
        }
        // Where no sky light reaches the top of the piece but the surface is less than a piece above it,
        // the 4x4 area around that point is marked as lit by the sky.
        byte[] skyNear = null;
        // Example: quart (1, 2) is tested at block (6, 10) and, when it qualifies, marks x 4..7
        // and z 8..11.
        for (int quartZ = 0; quartZ < 4; quartZ++) {
            for (int quartX = 0; quartX < 4; quartX++) {
                int px = quartX * 4 + 2;
                int pz = quartZ * 4 + 2;
                if (skyAbove[px + 16 * pz] == 0) {
                    int surface = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, px, pz) + 1;
                    // Qualifies when the first free block above the surface is at most 63 blocks
                    // above the piece top.
                    if (surface <= aboveY + 64 - 1) {
                        if (skyNear == null) {
                            skyNear = new byte[256];
                        }
                        for (int z = quartZ * 4; z < quartZ * 4 + 4; z++) {
                            for (int x = quartX * 4; x < quartX * 4 + 4; x++) {
                                skyNear[x + 16 * z] = 15;
                            }
                        }
                    }
                }
            }
        }
        return new DhCubicHandOff.Snapshot(chunk.getPos().x, pieceY, chunk.getPos().z, states, biomeLayers, sky, block,
            skyAbove, blockAbove, skyNear);
    }

    @Nullable
    static BccCubicDhWorldGenerator of(ServerLevel level) {
        BccCubicDhWorldGenerator generator;
        synchronized (ACTIVE) {
            generator = ACTIVE.get(level);
        }
        return generator;
    }

    /**
     * Incremented by aheadMade. sourceGrid rebuilds a detailed grid when this value changes while
     * it is being asked for.
     */
    private final AtomicLong aheadEpoch = new AtomicLong();

    /**
     * Builds the lookahead tile for the 8x8 chunks starting at the given chunk. Returns null when a
     * preliminary range is missing or the cache changed while reading.
     */
    @Nullable
    AheadTile makeAhead(int chunkMinX, int chunkMinZ) {
        // Without a surface source an empty tile is returned instead of null.
        if (surfaceSource == null) {
            return AheadTile.EMPTY;
        }
        // An 8 x 8 chunk tile is 128 blocks square, the tile size that askSourceGrid reads with
        // blockX >> 7.
        int widthInChunks = 8;
        int ring = SOURCE_RING;
        int side = widthInChunks + 2 * ring;
        int x0 = chunkMinX - ring;
        int z0 = chunkMinZ - ring;
        int[][] ranges = new int[side * side][];
        boolean openWater = true;
        for (int dz = 0; dz < side; dz++) {
            for (int dx = 0; dx < side; dx++) {
                int[] range = prelimRange(x0 + dx, z0 + dz);
                // A missing range returns null; no tile is built from partial data.
                if (range == null) {
                    return null;
                }
                ranges[dx + side * dz] = range;
                openWater &= range.length > 2 && range[2] >= SOURCE_OPEN_WATER_DEPTH;
            }
        }
        if (openWater) {
            return AheadTile.EMPTY;
        }
        long epoch = cacheEpoch.get();
        AheadTile.Builder builder = new AheadTile.Builder();
        // Builds the area with the tile builder, so the ground is recorded before decoration
        // changes it.
        SourceArea area = makeSourceArea(x0, z0, side, ranges, epoch, builder, ring);
        // An invalidation during the build discards the tile and returns null.
        if (cacheEpoch.get() != epoch) {
            return null;
        }
        long start = System.nanoTime();
        for (int dz = 0; dz < widthInChunks; dz++) {
            for (int dx = 0; dx < widthInChunks; dx++) {
                // Standing blocks are read after decoration, and only for the tile's own chunks.
                recordStanding(area, area.at(chunkMinX + dx, chunkMinZ + dz), dx, dz, builder);
            }
        }
        byte[][] memory = null;
        for (int dz = 0; dz < side; dz++) {
            for (int dx = 0; dx < side; dx++) {
                // Data the source keeps for each chunk of the area, ring included, is passed on
                // when any chunk has some.
                byte[] kept = surfaceSource.lodAheadMemory(level, x0 + dx, z0 + dz);
                if (kept != null) {
                    if (memory == null) {
                        memory = new byte[side * side][];
                    }
                    memory[dx + side * dz] = kept;
                }
            }
        }
        if (memory != null) {
            builder.remember(memory, side);
        }
        sourceChunkEncodeNanos.addAndGet(System.nanoTime() - start);
        return builder.build();
    }

    /** Records the floor height, wetness and floor block of every column of one chunk into the tile. */
    private static void recordGround(ChunkColumn column, int tileChunkX, int tileChunkZ, AheadTile.Builder builder) {
        ProtoChunk chunk = column.column();
        LevelChunkSection[] raw = ((ICubicColumn)chunk).bcc$rawSections();
        CubeGenWindow window = column.window();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                // Index in the 128 x 128 tile. Example: chunk (2, 1), block (3, 5) gives (16 + 5)
                // * 128 + 32 + 3 = 2723.
                int i = (((tileChunkZ << 4) + z) << 7) + (tileChunkX << 4) + x;
                // floor is the first free block above the ocean-floor height; the column counts as
                // wet when the world-surface height is above it.
                int floor = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z) + 1;
                builder.floor[i] = floor; builder.wet[i] = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) + 1 > floor;
                // The block under the floor before decoration, or null outside the window;
                // recordStanding compares against it.
                builder.topBefore[i] =
                    window == null || !window.containsBlockY(floor - 1)
                        ? null
                        : raw[chunk.getSectionIndex(floor - 1)].getBlockState(x, (floor - 1) & 15, z);
                builder.lowest = Math.min(builder.lowest, floor); builder.highest = Math.max(builder.highest, floor);
            }
        }
    }

    /**
     * Records what stands on the dry floor of every column of one chunk: the changed ground block,
     * the top block with an optional cap above it, and the trunk below it.
     */
    private static void recordStanding(
        SourceArea area, ChunkColumn column, int tileChunkX, int tileChunkZ, AheadTile.Builder builder
    ) {
        CubeGenWindow window = column.window();
        if (window == null) {
            return;
        }
        ProtoChunk chunk = column.column();
        LevelChunkSection[] raw = ((ICubicColumn)chunk).bcc$rawSections();
        int windowTop = window.getMaxBuildHeight() - 1;
        int baseX = chunk.getPos().getMinBlockX(), baseZ = chunk.getPos().getMinBlockZ();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int i = (((tileChunkZ << 4) + z) << 7) + (tileChunkX << 4) + x;
                if (builder.wet[i]) {
                    continue;
                }
                int floor = builder.floor[i];
                if (!window.containsBlockY(floor - 1)) {
                    continue;
                }
                BlockState under = raw[chunk.getSectionIndex(floor - 1)].getBlockState(x, (floor - 1) & 15, z);
                // The ground block is recorded only when decoration replaced it with a different
                // non-air block that holds no fluid.
                if (
                    under != builder.topBefore[i] && !under.isAir()
                        && under.getFluidState().isEmpty() && builder.topBefore[i] != null
                        && under.getBlock() != builder.topBefore[i].getBlock()
                ) {
                    builder.groundIs(i, under);
                }
                BlockState top = null;
                int topY = floor - 1;
                // Scans from the window top down to the floor for the highest non-air block. An
                // all-air cube is passed by jumping to its bottom before the loop's decrement.
                for (int y = windowTop; y >= floor; y--) {
                    LevelChunkSection cube = raw[chunk.getSectionIndex(y)];
                    if (cube.hasOnlyAir()) {
                        y &= ~15;
                        continue;
                    }
                    BlockState state = cube.getBlockState(x, y & 15, z);
                    if (!state.isAir()) {
                        top = unshelled(area, raw, chunk, state, baseX + x, y, baseZ + z);
                        topY = y;
                        break;
                    }
                }
                BlockState cap = null;
                // A slight top block above a block that is not slight: that lower block becomes
                // the top and the slight one its cap. Air or fluid on the way stops the search.
                if (top != null && topY > floor && AheadTile.slight(top)) {
                    for (int y = topY - 1; y >= floor; y--) {
                        BlockState state = unshelled(
                            area, raw, chunk, raw[chunk.getSectionIndex(y)].getBlockState(x, y & 15, z),
                            baseX + x, y, baseZ + z
                        );
                        if (state.isAir() || !state.getFluidState().isEmpty()) {
                            break;
                        }
                        if (!AheadTile.slight(state)) {
                            cap = top; top = state; topY = y;
                            break;
                        }
                    }
                }
                // Nothing standing, or fluid on top: nothing is recorded for this column.
                if (top == null || !top.getFluidState().isEmpty()) {
                    continue;
                }
                BlockState foot = unshelled(
                    area, raw, chunk, raw[chunk.getSectionIndex(floor)].getBlockState(x, floor & 15, z),
                    baseX + x, floor, baseZ + z
                );
                int from = 0;
                BlockState trunk = null;
                // When foot and top differ, the foot counts as a trunk if it is solid, fluid-free
                // and not slight. from is the lowest height above the floor where the top's block
                // appears, or topY - floor when it is only at the top.
                if (foot.getBlock() != top.getBlock()) {
                    trunk = !foot.isAir() && foot.getFluidState().isEmpty() && !AheadTile.slight(foot)
                        ? foot : null;
                    from = topY - floor;
                    for (int y = floor + 1; y < topY; y++) {
                        BlockState state = unshelled(
                            area, raw, chunk, raw[chunk.getSectionIndex(y)].getBlockState(x, y & 15, z),
                            baseX + x, y, baseZ + z
                        );
                        if (state.getBlock() == top.getBlock()) {
                            from = y - floor;
                            break;
                        }
                    }
                }
                // The recorded height counts the top block itself: topY - floor + 1.
                builder.stands(i, topY - floor + 1, from, top, trunk, cap);
            }
        }
    }

    /** Stand-in for columns outside the request: it reports no sections. */
    private static final class OutsideColumn extends ProtoChunk {
        /**
         * One empty array returned by every instance.
         */
        private static final LevelChunkSection[] NO_SECTIONS = new LevelChunkSection[0];

        /**
         * Built on a cubic height accessor of the level, at the first target's position.
         */
        OutsideColumn(ChunkPos pos, ServerLevel level, Registry<Biome> biomes) {
            super(pos, UpgradeData.EMPTY, CubicHeightAccessor.of(level, true), biomes, null);
        }

        @Override
        public LevelChunkSection[] getSections() {
            return NO_SECTIONS;
        }

        @Override
        public LevelChunkSection getSection(int sectionIndex) {
            return sections[sectionIndex];
        }
    }

    /**
     * A trunk shell block stands for the core block it is offset to: returns that core when it is
     * generated, solid and not a shell itself, otherwise the shell state unchanged.
     */
    private static BlockState unshelled(SourceArea area, LevelChunkSection[] raw, ProtoChunk chunk, BlockState state,
            int blockX, int y, int blockZ) {
        final int shell = TrunkShells.offset(state);
        // Non-shell states pass through unchanged.
        if (shell == Integer.MIN_VALUE) return state;
        final int coreX = blockX + TrunkShells.dx(shell), coreZ = blockZ + TrunkShells.dz(shell);
        ProtoChunk coreChunk = chunk;
        LevelChunkSection[] coreRaw = raw;
        // A core in another chunk is read only when that chunk lies inside the area and its window
        // holds y.
        if (coreX >> 4 != chunk.getPos().x || coreZ >> 4 != chunk.getPos().z) {
            final int chunkX = coreX >> 4, chunkZ = coreZ >> 4;
            if (chunkX < area.chunkMinX() || chunkZ < area.chunkMinZ() || chunkX >= area.chunkMinX() + area.side()
                    || chunkZ >= area.chunkMinZ() + area.side()) return state;
            final ChunkColumn next = area.at(chunkX, chunkZ);
            if (next == null || next.window() == null || !next.window().containsBlockY(y)) return state;
            coreChunk = next.column();
            coreRaw = ((ICubicColumn) coreChunk).bcc$rawSections();
        }
        final int index = coreChunk.getSectionIndex(y);
        // A missing or out-of-range section leaves the shell state as it is.
        if (index >= 0 && index < coreRaw.length && coreRaw[index] != null) {
            final BlockState core = coreRaw[index].getBlockState(coreX & 15, y & 15, coreZ & 15);
            return !core.isAir() && TrunkShells.offset(core) == Integer.MIN_VALUE ? core : state;
        }
        return state;
    }

    void aheadMade(int minX, int minZ, int maxX, int maxZ) {
        // Called when pre-generated tiles change. It bumps aheadEpoch and drops detailed grids
        // over the area, using the same footprint test as invalidateCaches.
        aheadEpoch.incrementAndGet();
        synchronized (sourceGrids) {
            sourceGrids.keySet().removeIf(key -> {
                if (key.detail() > AHEAD_MAX_DETAIL) return false;
                final long width = 64L << key.detail(), x0 = (long) key.x() * width, z0 = (long) key.z() * width;
                return x0 + width - 1L >= minX && x0 <= maxX && z0 + width - 1L >= minZ && z0 <= maxZ;
            });
        }
    }

    void aheadRedraw(int minX, int minZ, int maxX, int maxZ, int minY, int maxY, int minDetail, int maxDetail) {
        // Asks for a redraw limited to a detail range. When that overload is absent, only a redraw
        // whose range starts at detail 0 goes through the overload without detail arguments, and
        // other redraws are dropped.
        try { DhApiCubic.regenerateCubicLods(levelWrapper, minX, minZ, maxX, maxZ, minY, maxY, minDetail, maxDetail); }
        catch (NoSuchMethodError ignored) { // no detail-range overload: only a full-detail redraw is possible
            if (minDetail == 0) { try { DhApiCubic.regenerateCubicLods(levelWrapper, minX, minZ, maxX, maxZ, minY, maxY); } catch (LinkageError | RuntimeException failure) { return; } }
        }
        catch (LinkageError | RuntimeException failure) { return; }
    }

    /**
     * The source area of {@code section}, built by the first caller and shared with those asking
     * while it is being made; cached per section key and cache epoch.
     */
    private CompletableFuture<SourceArea> sourceArea(Section section, int x0, int z0, int side, int[][] ranges) {
        final SurfaceKey key = new SurfaceKey(section.detail(), section.lodX(), section.lodZ());
        final long epoch = cacheEpoch.get();
        // A cached area is used only if it was built under the current epoch.
        synchronized (sourceAreas) { final SourceArea cached = sourceAreas.get(key); if (cached != null && cached.epoch() == epoch) return CompletableFuture.completedFuture(cached); }
        CompletableFuture<SourceArea> mine = new CompletableFuture<>();
        // The first caller for a key builds the area on its own thread; later callers get that
        // caller's future.
        final CompletableFuture<SourceArea> first = sourceAreasInTheMaking.putIfAbsent(key, mine);
        if (first != null) return first;
        try {
            final SourceArea area = makeSourceArea(x0, z0, side, ranges, epoch);
            synchronized (sourceAreas) { sourceAreas.put(key, area); }
            mine.complete(area);
        } catch (Throwable failure) { mine.completeExceptionally(failure); } finally { sourceAreasInTheMaking.remove(key, mine); }
        return mine;
    }

    private SourceArea makeSourceArea(int x0, int z0, int side, int[][] ranges, long epoch) {
        return makeSourceArea(x0, z0, side, ranges, epoch, null, 0);
    }

    private SourceArea makeSourceArea(int x0, int z0, int side, int[][] ranges, long epoch, AheadTile.@Nullable Builder tile, int tileRing) {
        final long t0 = java.lang.System.nanoTime();
        final ChunkColumn[] columns = new ChunkColumn[side * side];
        final Long2ObjectOpenHashMap<ChunkAccess> byKey = new Long2ObjectOpenHashMap<>();
        for (int dz = 0; dz < side; dz++) {
            for (int dx = 0; dx < side; dx++) {
                int low = Integer.MAX_VALUE, high = Integer.MIN_VALUE;
                // The window covers the ranges of this column and its direct neighbours.
                for (int nz = Math.max(0, dz - 1); nz <= Math.min(side - 1, dz + 1); nz++)
                    for (int nx = Math.max(0, dx - 1); nx <= Math.min(side - 1, dx + 1); nx++) {
                        low = Math.min(low, ranges[nx + side * nz][0]);
                        high = Math.max(high, ranges[nx + side * nz][1]);
                    }
                // One cube of margin below, the decoration reach plus one cube above.
                final CubeGenWindow window = new CubeGenWindow((low - SOURCE_RANGE_SLACK >> 4) - 1, (high + SOURCE_RANGE_SLACK >> 4) + CubeGenerator.DECORATION_REACH_ABOVE + 1).clampTo(level);
                final int chunkX = x0 + dx, chunkZ = z0 + dz;
                // Noise and terrain run for each column alone, with only that column's own deltas
                // applied.
                final ProtoChunk column = new ProtoChunk(new ChunkPos(chunkX, chunkZ), UpgradeData.EMPTY, level, biomes, null); runStage(column, CubeGenerator.Stage.NOISE, window); runStage(column, CubeGenerator.Stage.TERRAIN, window);
                // Area columns are marked as rock below their windows.
                columns[dx + side * dz] = new ChunkColumn(column, window, true, ranges[dx + side * dz], true);
                byKey.put(column.getPos().toLong(), column);
            }
        }

        // The tile records the ground of the columns inside the ring, before decoration.
        if (tile != null) {
            for (int dz = tileRing; dz < side - tileRing; dz++)
                for (int dx = tileRing; dx < side - tileRing; dx++)
                    recordGround(columns[dx + side * dz], dx - tileRing, dz - tileRing, tile);
        }
        final long t1 = java.lang.System.nanoTime();
        int passes = 0;

        // Decoration of one column may reach into its neighbours; those deltas are applied to them.
        if (DECORATE_LODS) {
            final OutsideColumn outside = new OutsideColumn(columns[0].column().getPos(), level, biomes);
            for (int i = 0; i < columns.length; i++) {
                final ChunkColumn column = columns[i];
                // Decoration covers only the cubes where sampled surfaces fall inside the column's
                // own slackened range; columns with none are skipped.
                final int[] run = sourceOwnerRun(column, ranges[i][0] - SOURCE_RANGE_SLACK >> 4, ranges[i][1] + SOURCE_RANGE_SLACK >> 4);
                if (run == null) continue;
                passes++;
                try {
                    // Area columns are reached through byKey, and positions outside the area
                    // through the column that reports no sections.
                    final CubeGenerator.Prepared prepared = generator.prepareDecorated(column.column(), run[0], run[1], byKey::get, outside);
                    final CubeGenResult result = generator.run(prepared);
                    for (CubeGenResult.ColumnDelta delta : result.deltas)
                        if (byKey.get(delta.columnKey) instanceof ProtoChunk target) applySourceDecoration(target, delta);
                } catch (Exception e) {
                    // A deferred generation is passed on to be rescheduled; any other failure is
                    // logged once and leaves the terrain bare.
                    if (GenerationDeferredException.find(e) != null) throw e;
                    if (DECORATE_FAILURE_LOGGED.compareAndSet(false, true))
                        BetterCubicChunks.LOGGER.error("Distant Horizons decoration of chunk {} cubes {}..{} failed; LODs keep their bare terrain there", column.column().getPos(), run[0], run[1], e);
                }
            }
        }
        final long t2 = java.lang.System.nanoTime();
        if (SOURCE_CHUNKS_LOG) {
            // Cover is counted for the columns inside the ring only.
            final int ring = SOURCE_RING;
            for (int dz = ring; dz < side - ring; dz++)
                for (int dx = ring; dx < side - ring; dx++)
                    countCover(columns[dx + side * dz]);
        }
        // Counters feed logSourceChunks; t1 - t0 is terrain time and t2 - t1 decoration time.
        sourceChunkAreas.incrementAndGet(); sourceChunkAreaChunks.addAndGet(columns.length);
        sourceChunkTerrainNanos.addAndGet(t1 - t0); sourceChunkDecorationNanos.addAndGet(t2 - t1); sourceChunkPasses.addAndGet(passes);
        if (BccConfig.get().debugLogging()) BetterCubicChunks.LOGGER.info("DH generated surface: the columns of chunks [{}, {}] to [{}, {}], {} decoration passes; terrain {} ms, decoration {} ms", x0, z0, x0 + side - 1, z0 + side - 1, passes, (t1 - t0) / 1_000_000, (t2 - t1) / 1_000_000);
        return new SourceArea(columns, side, x0, z0, epoch);
    }

    private static final class Cover {
        /**
         * Per-biome counts: dry columns, those topped by tree blocks, trunks at ground level,
         * summed and tallest tree heights, plant-topped columns, and how often each top block
         * appears.
         */
        long columns, covered, trunks, heights, plants; int tallest;
        final Object2IntOpenHashMap<Block> crowns = new Object2IntOpenHashMap<>();
    }
    /**
     * Guarded by its own lock.
     */
    private final Map<Holder<Biome>, Cover> sourceCover = new HashMap<>();

    /** Tallies the dry columns of one chunk column into the cover of their biomes. */
    private void countCover(ChunkColumn column) {
        if (column.window() == null || surfaceSource == null) return;
        final LodSurfaceSource.Column described = new LodSurfaceSource.Column();
        final LevelChunkSection[] raw = ((ICubicColumn) column.column()).bcc$rawSections();
        final int minX = column.column().getPos().getMinBlockX(), minZ = column.column().getPos().getMinBlockZ();
        synchronized (sourceCover) {
            for (int x = 0; x < 16; x++)
                for (int z = 0; z < 16; z++) {
                    // Columns the source cannot answer, and wet ones, are skipped.
                    if (!surfaceSource.lodColumn(minX + x, minZ + z, 0, described) || described.water > described.ground) continue;
                    final int ground = described.ground;
                    Cover cover = sourceCover.computeIfAbsent(described.biome != null ? described.biome : defaultBiome, ignored -> new Cover());
                    cover.columns++;
                    BlockState top = null; int topY = ground - 1;
                    // Scans from the window top down to the ground for the first non-air block;
                    // all-air cubes are jumped over.
                    for (int y = column.window().getMaxBuildHeight() - 1; y >= ground && y >= column.window().getMinBuildHeight();) {
                        LevelChunkSection cube = raw[column.column().getSectionIndex(y)];
                        if (cube.hasOnlyAir()) { y = (y & ~15) - 1; continue; }
                        BlockState state = cube.getBlockState(x, y & 15, z);
                        if (state.isAir()) { y--; continue; }
                        top = state; topY = y; break;
                    }
                    if (top == null) continue;
                    if (isTreeBlock(top)) {
                        // clearance counts the blocks from the ground up to the top block,
                        // inclusive.
                        cover.covered++; int clearance = topY - ground + 1; cover.heights += clearance; cover.tallest = Math.max(cover.tallest, clearance);
                        cover.crowns.addTo(top.getBlock(), 1);
                    } else cover.plants++;
                    if (column.window().containsBlockY(ground)) {
                        BlockState foot = raw[column.column().getSectionIndex(ground)].getBlockState(x, ground & 15, z);
                        // A trunk is a non-leaf tree block at the ground's own Y.
                        if (!foot.isAir() && !foot.is(BlockTags.LEAVES) && isTreeBlock(foot)) cover.trunks++;
                    }
                }
        }
    }

    private static boolean isTreeBlock(BlockState state) {
        if (state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS)) return true;
        // Tree blocks outside the vanilla tags, recognised by their registry names.
        String path = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        return path.contains("branch") || path.contains("leaves") || path.endsWith("_log") || path.endsWith("_wood");
    }

    private void logSourceCover() {
        synchronized (sourceCover) {
            final List<Map.Entry<Holder<Biome>, Cover>> entries = new ArrayList<>(sourceCover.entrySet());
            entries.sort((a, b) -> Long.compare(b.getValue().columns, a.getValue().columns));
            for (Map.Entry<Holder<Biome>, Cover> entry : entries) {
                Cover cover = entry.getValue();
                // Biomes with fewer than 2,000 dry columns are not reported.
                if (cover.columns < 2_000) continue;
                Block crown = null; int most = 0;
                // The most frequent top block is reported as the crown.
                for (Object2IntMap.Entry<Block> vote : cover.crowns.object2IntEntrySet()) if (vote.getIntValue() > most) { most = vote.getIntValue(); crown = vote.getKey(); }
                BetterCubicChunks.LOGGER.info(String.format(Locale.ROOT, "DH generated surface cover: %s: %d dry columns, %.1f%% under trees, a trunk per %.0f columns, tree tops %.1f blocks over the ground on average (tallest %d), %.1f%% under a plant; crowns mostly %s (%.0f%%)", entry.getKey().unwrapKey().map(key -> key.location().toString()).orElse("?"), cover.columns, 100.0 * cover.covered / cover.columns, cover.trunks == 0 ? Double.POSITIVE_INFINITY : (double) cover.columns / cover.trunks, cover.covered == 0 ? 0d : (double) cover.heights / cover.covered, cover.tallest, 100.0 * cover.plants / cover.columns, crown == null ? "-" : net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(crown).toString(), cover.covered == 0 ? 0d : 100.0 * most / cover.covered));
            }
        }
    }

    private void logSourceChunks() {
        if (!SOURCE_CHUNKS_LOG) return;
        final long now = java.lang.System.currentTimeMillis(), last = sourceChunkLastLog.get();
        // At most once per 10 seconds; compareAndSet lets a single thread log.
        if (now - last < 10_000 || !sourceChunkLastLog.compareAndSet(last, now)) return;
        // Each counter is read and reset together, so a log covers only its own interval.
        final long sections = sourceChunkSections.getAndSet(0), described = sourceChunkDescribed.getAndSet(0), areas = sourceChunkAreas.getAndSet(0), chunks = sourceChunkAreaChunks.getAndSet(0), terrain = sourceChunkTerrainNanos.getAndSet(0), decoration = sourceChunkDecorationNanos.getAndSet(0), encode = sourceChunkEncodeNanos.getAndSet(0), passes = sourceChunkPasses.getAndSet(0);
        StringBuilder byDetail = new StringBuilder();
        synchronized (sourceChunkSectionsByDetail) { for (int i = 0; i < sourceChunkSectionsByDetail.length; i++) if (sourceChunkSectionsByDetail[i] > 0) { byDetail.append(' ').append(i).append(':').append(sourceChunkSectionsByDetail[i]); sourceChunkSectionsByDetail[i] = 0; } }
        // Each average divides by at least 1, so an empty interval prints zeros.
        BetterCubicChunks.LOGGER.info("DH generated surface: {} sections (by detail{}) of {} column stacks in {} s ({} more described: sky, rock or open water); {} chunks: terrain {} ms, decoration {} ms in all, {} us a chunk and {} us a decoration pass; light and encoding {} ms a section", sections, byDetail, areas, (now - last) / 1000, described, chunks, terrain / 1_000_000, decoration / 1_000_000, terrain / Math.max(1, chunks) / 1_000, decoration / Math.max(1, passes) / 1_000, encode / Math.max(1, sections) / 1_000_000);
        // Cover is logged at most once a minute, together with a chunk log.
        if (now - sourceCoverLastLog >= 60_000) { sourceCoverLastLog = now; logSourceCover(); }
    }
    private volatile long sourceCoverLastLog = java.lang.System.currentTimeMillis();

    /** Cube range, within {@code minCubeY..maxCubeY}, holding the first free block of the sampled
     *  ocean-floor and world-surface heights; null if none falls in it. */
    private static int @Nullable[] sourceOwnerRun(ChunkColumn column, int minCubeY, int maxCubeY) {
        ProtoChunk source = column.column();
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (Heightmap.Types type : new Heightmap.Types[]{Heightmap.Types.OCEAN_FLOOR, Heightmap.Types.WORLD_SURFACE}) {
            // Samples a 6 x 6 grid at x and z = 0, 3, ..., 15 from both heightmaps; (h + 1) >> 4
            // is the cube holding the first free block.
            for (int x = 0; x < 16; x += 3) {
                for (int z = 0; z < 16; z += 3) {
                    int cube = source.getHeight(type, x, z) + 1 >> 4;
                    if (cube >= minCubeY && cube <= maxCubeY) {
                        min = Math.min(min, cube);
                        max = Math.max(max, cube);
                    }
                }
            }
        }
        return min > max ? null : new int[]{min, max};
    }

    private static void applySourceDecoration(ProtoChunk column, CubeGenResult.ColumnDelta delta) {
        ICubicColumn cubic = (ICubicColumn) column;
        Heightmap[] maps = new Heightmap[Heightmap.Types.values().length];
        int count = 0;
        for (Heightmap.Types type : Heightmap.Types.values()) {
            // Only heightmaps that are already primed are kept current; the others stay unprimed.
            if (column.hasPrimedHeightmap(type)) {
                maps[count++] = column.getOrCreateHeightmapUnprimed(type);
            }
        }
        for (Int2ObjectMap.Entry<CubeGenResult.SectionDelta> entry : delta.sections.int2ObjectEntrySet()) {
            if (!(entry.getValue() instanceof CubeGenResult.Diff diff)) {
                continue;
            }
            LevelChunkSection section = cubic.bcc$materialize(entry.getIntKey());
            int baseY = column.getSectionYFromSectionIndex(entry.getIntKey()) << 4;
            for (int i = 0; i < diff.states().length; i++) {
                short pos = diff.positions().getShort(i);
                int x = SectionPos.sectionRelativeX(pos);
                int y = SectionPos.sectionRelativeY(pos);
                int z = SectionPos.sectionRelativeZ(pos);
                BlockState state = diff.states()[i];
                // Blocks are written without extra updates, and each kept heightmap sees every
                // change.
                section.setBlockState(x, y, z, state, false);
                for (int m = 0; m < count; m++) {
                    maps[m].update(x, baseY + y, z, state);
                }
            }
        }
    }

    /** Whether the column is air from {@code floor} up to the window top and holds fluid just below
     *  {@code floor}; true when that cannot be checked in the generated window. */
    private static boolean sourceOpenWater(ChunkColumn column, int x, int z, int floor) {
        CubeGenWindow window = column.window();
        if (window == null) {
            // Without a window nothing can be checked, so the column counts as open water.
            return true;
        }
        LevelChunkSection[] raw = ((ICubicColumn) column.column()).bcc$rawSections();
        int from = Math.max(floor, window.getMinBuildHeight());
        // From the window top down to the floor every block must be air; an all-air cube is passed
        // by jumping to its bottom.
        for (int y = window.getMaxBuildHeight() - 1; y >= from; y--) {
            LevelChunkSection cube = raw[column.column().getSectionIndex(y)];
            if (cube.hasOnlyAir()) {
                // skip the rest of an all-air cube
                y &= ~15;
            } else if (!cube.getBlockState(x, y & 15, z).isAir()) {
                return false;
            }
        }
        // The block just below the floor must hold fluid; when it lies outside the window that is
        // assumed.
        int top = floor - 1;
        if (!window.containsBlockY(top)) {
            return true;
        }
        LevelChunkSection cube = raw[column.column().getSectionIndex(top)];
        return !cube.hasOnlyAir() && !cube.getBlockState(x, top & 15, z).getFluidState().isEmpty();
    }

    /** Open water only if every cell of the LOD column is open water. */
    private static boolean sourceOpenWater(ChunkColumn[] cells, int baseX, int baseZ, int stride, int floor) {
        for (int k = 0; k < cells.length; k++) {
            // Example: stride 2 checks the four blocks baseX..baseX+1 by baseZ..baseZ+1, each in
            // its own chunk's local coordinates.
            if (!sourceOpenWater(cells[k], baseX + k % stride & 15, baseZ + k / stride & 15, floor)) {
                return false;
            }
        }
        return true;
    }

    private static int airColumns(List<ChunkColumn> cells) {
        // Columns judged all air have no window; the count only goes into the debug log.
        int count = 0;
        for (ChunkColumn cell : cells) {
            if (cell.window() == null) {
                count++;
            }
        }
        return count;
    }

    /** Generates the source column for one chunk of a section request; columns that can only be air
     *  come back without a window, a deferred generation returns {@link #DEFERRED}, a failure null. */
    @Nullable
    private ChunkColumn generateChunkColumn(Section section, int chunkX, int chunkZ) {
        try {
            ProtoChunk column = new ProtoChunk(new ChunkPos(chunkX, chunkZ), UpgradeData.EMPTY, level, biomes, null);
            int[] prelim = prelimRange(column);
            // Whether the section touches the sky layer, starts below the terrain band, overlaps
            // it, or starts 256 or more blocks above the column's highest preliminary surface.
            boolean inGap = skyMin < skyMax && section.minY() < skyMax && section.maxY() > skyMin;
            boolean belowTerrain = section.minY() < terrainMin;
            boolean inBand = section.minY() < terrainMax && section.maxY() > terrainMin;
            boolean farAboveSurface = prelim != null && section.minY() >= prelim[1] + 256;
            // Outside everything that may hold blocks: a window-less column, encoded as air.
            if (!inGap && !belowTerrain && (!inBand || farAboveSurface)) {
                return new ChunkColumn(column, null, false, prelim);
            }

            // Near the surface means within 256 blocks above the highest and 192 below the lowest
            // preliminary surface, or an unknown range. Decoration runs only there.
            boolean nearSurface = inBand
                    && (prelim == null || section.minY() < prelim[1] + 256 && section.maxY() > prelim[0] - 192);
            boolean decorate = DECORATE_LODS && nearSurface;
            int minCube = section.minY() >> 4;
            int maxCube = (section.maxY() - 1) >> 4;
            if (decorate) {
                // one extra cube each way for the decoration pass
                minCube--;
                // The window grows by one cube each way for the decoration pass.
                maxCube++;
            }

            CubeGenWindow window = new CubeGenWindow(minCube, maxCube).clampTo(level);
            // Example: preliminary top 70 and sea level 63 put the limit at 91. A window starting
            // at cube 6 (Y 96) is tested with density samples and counts as air when none of them
            // is solid.
            if (prelim != null && (window.minSectionY() << 4) >= Math.max(seaLevel, prelim[1] + AQUIFER_REACH_ABOVE_SURFACE)
                    && isAir(chunkX, chunkZ, window)) {
                CubicStats.DH_AIR.incrementAndGet();
                return new ChunkColumn(column, null, false, prelim);
            }

            runStage(column, CubeGenerator.Stage.NOISE, window);
            runStage(column, CubeGenerator.Stage.TERRAIN, window);
            // Every fifth block in X and Z is sampled to learn surface blocks.
            learnSurfaceBlocks(column, window, prelim, 5);
            return new ChunkColumn(column, window, decorate, prelim);
        } catch (Exception ex) {
            // A deferral becomes DEFERRED; any other failure is logged and gives null.
            if (GenerationDeferredException.find(ex) != null) {
                return DEFERRED;
            }
            BetterCubicChunks.LOGGER.error("Distant Horizons generation of chunk [{}, {}] Y {}..{} failed",
                    chunkX, chunkZ, section.minY(), section.maxY(), ex);
            return null;
        }
    }

    /** Whether no final-density sample on the cell grid of the window is solid. */
    private boolean isAir(int chunkX, int chunkZ, CubeGenWindow window) {
        if (finalDensity == null) {
            return false;
        }
        int minBlockX = chunkX << 4;
        int minBlockZ = chunkZ << 4;
        int firstY = window.minSectionY() << 4;
        int lastY = (window.maxSectionY() + 1) << 4;
        // Samples include both ends: x at 0, 4, 8, 12 and 16 for cells 4 wide, and Y from the
        // window bottom up to the block just above its top cube.
        for (int y = firstY; y <= lastY; y += cellHeight) {
            for (int x = 0; x <= 16; x += cellWidth) {
                for (int z = 0; z <= 16; z += cellWidth) {
                    if (isSolid(minBlockX + x, y, minBlockZ + z)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private int @Nullable [] prelimRange(ProtoChunk column) {
        return prelimRange(column.getPos().x, column.getPos().z, column);
    }

    private int @Nullable [] prelimRange(int chunkX, int chunkZ) {
        return prelimRange(chunkX, chunkZ, null);
    }

    /** Cached preliminary surface range of a chunk, from the surface source if there is one,
     *  otherwise from the generator; null when unknown. */
    private int @Nullable [] prelimRange(int chunkX, int chunkZ, @Nullable ProtoChunk column) {
        // With no source and no usable band there is nothing to search.
        if (surfaceSource == null && (!hasBand || terrainMin >= terrainMax)) {
            return null;
        }
        long key = ChunkPos.asLong(chunkX, chunkZ);
        int[] range;
        synchronized (prelimByChunk) {
            range = prelimByChunk.get(key);
        }
        if (range == null) {
            // Computed outside the lock, so two threads may compute the same chunk; the later put
            // wins.
            int[] computed;
            if (surfaceSource != null) {
                computed = sourceRange(chunkX, chunkZ);
            } else {
                // A given column is used as the probe; otherwise a fresh proto chunk is created
                // for it.
                ProtoChunk probe = column != null ? column
                        : new ProtoChunk(new ChunkPos(chunkX, chunkZ), UpgradeData.EMPTY, level, biomes, null);
                // The search starts from the bottom cube of the terrain band.
                computed = generator.preliminarySurfaceRange(probe, terrainMin >> 4);
            }
            range = computed != null ? computed : NO_PRELIM;
            synchronized (prelimByChunk) {
                prelimByChunk.put(key, range);
            }
        }
        return range == NO_PRELIM ? null : range;
    }

    /** Runs one generation stage for one column and applies the column's own delta to it. */
    private void runStage(ProtoChunk column, CubeGenerator.Stage stage, CubeGenWindow window) {
        // Prepares and runs the stage for one column and window; deltas for other columns are
        // ignored.
        CubeGenerator.Prepared prepared = generator.prepare(stage, column, window, true);
        CubeGenResult result = generator.run(prepared);

        ICubicColumn cubic = (ICubicColumn) column;
        long key = column.getPos().toLong();
        for (CubeGenResult.ColumnDelta delta : result.deltas) {
            if (delta.columnKey != key) {
                continue;
            }
            for (var entry : delta.sections.int2ObjectEntrySet()) {
                int index = entry.getIntKey();
                if (entry.getValue() instanceof CubeGenResult.Replace replace) {
                    LevelChunkSection section = replace.section();
                    // Air-only replacements are still installed, but only sections with blocks
                    // raise the heightmaps.
                    if (section == null || section.hasOnlyAir()) {
                        if (section != null) {
                            cubic.bcc$installSection(index, section);
                        }
                        continue;
                    }
                    cubic.bcc$installSection(index, section);
                    CubeApplier.raiseHeightmapsFromSection(column, index, column.getSectionYFromSectionIndex(index));
                } else if (entry.getValue() instanceof CubeGenResult.Diff diff) {
                    // Diffs are written block by block through the chunk's setBlockState.
                    int baseY = column.getSectionYFromSectionIndex(index) << 4;
                    BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
                    for (int i = 0; i < diff.states().length; i++) {
                        short packed = diff.positions().getShort(i);
                        pos.set(column.getPos().getMinBlockX() + SectionPos.sectionRelativeX(packed),
                                baseY + SectionPos.sectionRelativeY(packed),
                                column.getPos().getMinBlockZ() + SectionPos.sectionRelativeZ(packed));
                        column.setBlockState(pos, diff.states()[i], false);
                    }
                }
            }
        }
    }

    /** Runs the decoration pass for the columns of a request that ask for it and
     *  applies each returned delta to its own column. */
    private void decorateRequest(List<ChunkColumn> columns) {
        // Every column of the request can be reached by key, so decoration may write into
        // neighbours that are not decorated themselves.
        Long2ObjectOpenHashMap<ChunkAccess> byKey = new Long2ObjectOpenHashMap<>();
        List<ChunkColumn> targets = new ArrayList<>();
        for (ChunkColumn column : columns) {
            byKey.put(column.column().getPos().toLong(), column.column());
            if (column.decorate() && column.window() != null) {
                targets.add(column);
            }
        }
        if (targets.isEmpty()) {
            return;
        }

        // Positions outside the request are answered by a column that reports no sections, placed
        // at the first target's position.
        OutsideColumn outside = new OutsideColumn(targets.get(0).column().getPos(), level, biomes);

        long start = System.nanoTime();
        int passes = 0;
        // decorate in z, then x order
        targets.sort(Comparator.<ChunkColumn>comparingInt(t -> t.column().getPos().z)
                .thenComparingInt(t -> t.column().getPos().x));
        for (ChunkColumn target : targets) {
            // One pass per decorated cube, lowest first; a failure skips only that pass.
            for (int cubeY : decoratedCubes(target)) {
                passes++;
                try {
                    CubeGenerator.Prepared prepared = generator.prepareDecorated(
                            target.column(), cubeY, byKey::get, outside);
                    CubeGenResult result = generator.run(prepared);
                    for (CubeGenResult.ColumnDelta delta : result.deltas) {
                        if (byKey.get(delta.columnKey) instanceof ProtoChunk protoColumn) {
                            applyDecoration(protoColumn, delta);
                        }
                    }
                } catch (Exception ex) {
                    if (DECORATE_FAILURE_LOGGED.compareAndSet(false, true)) {
                        BetterCubicChunks.LOGGER.error(
                                "Distant Horizons decoration of chunk {} cube {} failed; LODs keep their bare terrain there",
                                target.column().getPos(), cubeY, ex);
                    }
                }
            }
        }
        if (BccConfig.get().debugLogging()) {
            BetterCubicChunks.LOGGER.info(
                    "DH cubic decoration of {} columns: {} passes, {} ms",
                    targets.size(), passes, (System.nanoTime() - start) / 1_000_000L);
        }
    }

    /** Cubes of the window, below its top cube, that hold the first free block of the sampled
     *  ocean-floor and world-surface heights; at most six, lowest first. */
    private int[] decoratedCubes(ChunkColumn target) {
        ProtoChunk column = target.column();
        CubeGenWindow window = target.window();
        BitSet cubeYs = new BitSet();
        int floor = window.minSectionY();
        for (Heightmap.Types type : new Heightmap.Types[]{Heightmap.Types.OCEAN_FLOOR, Heightmap.Types.WORLD_SURFACE}) {
            for (int x = 0; x < 16; x += 3) {
                for (int z = 0; z < 16; z += 3) {
                    int airY = column.getHeight(type, x, z) + 1;
                    // The window's top cube is excluded. Example: window cubes 2..6 and a first
                    // free block at Y 70 mark cube 4.
                    if (window.containsBlockY(airY) && airY >> 4 < window.maxSectionY()) {
                        cubeYs.set((airY >> 4) - floor);
                    }
                }
            }
        }
        // BitSet keeps the cubes in order, so the lowest MAX_DECORATED_CUBES of them are taken.
        int count = Math.min(MAX_DECORATED_CUBES, cubeYs.cardinality());
        int[] out = new int[count];
        int i = 0;
        int cubeY = cubeYs.nextSetBit(0);
        while (cubeY >= 0 && i < count) {
            out[i++] = cubeY + floor;
            cubeY = cubeYs.nextSetBit(cubeY + 1);
        }
        return out;
    }

    /** Writes the delta's block diffs into the column's sections; heightmaps are not updated. */
    private static void applyDecoration(ProtoChunk column, CubeGenResult.ColumnDelta delta) {
        ICubicColumn cubic = (ICubicColumn) column;
        for (var entry : delta.sections.int2ObjectEntrySet()) {
            if (!(entry.getValue() instanceof CubeGenResult.Diff diff)) {
                continue;
            }
            LevelChunkSection section = cubic.bcc$materialize(entry.getIntKey());
            for (int i = 0; i < diff.states().length; i++) {
                short packed = diff.positions().getShort(i);
                // Blocks are written without extra updates.
                section.setBlockState(SectionPos.sectionRelativeX(packed),
                        SectionPos.sectionRelativeY(packed), SectionPos.sectionRelativeZ(packed),
                        diff.states()[i], false);
            }
        }
    }

    /** Sky reopen gap in blocks: the vertical load distance in cubes times 16. */
    private static int skyReopenGap() {
        // Example: a vertical load distance of 8 cubes gives 128 blocks.
        return BccConfig.get().verticalLoadDistance() * CubePos.SIZE;
    }

    /** Encodes the data point columns of one chunk into the pooled data source. */
    private void encodeChunk(Section section, ChunkColumn cubeChunk, IDhApiFullDataSource pooled,
                             int relColumnX, int relColumnZ, int stride, int @Nullable[] roof, @Nullable SectionLight light) {
        int width = pooled.getWidthInDataColumns();
        int reopenGap = skyReopenGap();
        // Roof probes are cached per 4 x 4 quart and shared by the chunk's columns; MIN_VALUE
        // marks a quart not probed yet.
        int[] probedGaps = new int[16];
        Arrays.fill(probedGaps, Integer.MIN_VALUE);
        @Nullable Holder<Biome> fallbackBiome = fallbackBiome(section, cubeChunk);
        for (int cx = 0; cx < 16; cx += stride) {
            // Example: relColumnX 8 at stride 2 maps cx 0, 2, ..., 14 to data columns 8 to 15.
            int dhCx = relColumnX + cx / stride;
            if (dhCx >= width) {
                continue;
            }
            for (int cz = 0; cz < 16; cz += stride) {
                int dhCz = relColumnZ + cz / stride;
                if (dhCz >= width) {
                    continue;
                }
                List<DhApiTerrainDataPoint> points;
                // With section light the column takes its light from the flood fill; otherwise
                // from its own roof gap.
                if (light != null) {
                    points = encodeLitColumn(section, cubeChunk, cx, cz, light, fallbackBiome);
                } else {
                    int gap = roofGap(section, cubeChunk, cx, cz, probedGaps, reopenGap, roof);
                    points = encodeColumn(section, cubeChunk, cx, cz, gap, reopenGap, fallbackBiome);
                }
                pooled.setApiDataPointColumn(dhCx, dhCz, EDhApiWorldGenerationStep.FEATURES, points);
            }
        }
    }

    /** Biome at the chunk's middle for a column left as air; null for a generated column. */
    @Nullable
    private Holder<Biome> fallbackBiome(Section section, ChunkColumn cubeChunk) {
        // One biome for the whole window-less chunk, taken at its centre and at the section's
        // middle Y clamped into the level.
        return cubeChunk.window() == null
                ? biomeAt(cubeChunk.column().getPos().getMiddleBlockX(),
                clampY((section.minY() + section.maxY()) / 2),
                cubeChunk.column().getPos().getMiddleBlockZ())
                : null;
    }

    /**
     * Computes sky and block light for a section: each column's sky entering from above, the
     * generated cubes' opacity and emission, then a flood fill over the whole section.
     */
    private SectionLight sectionLight(Section section, List<ChunkColumn> columns, int widthInChunks, ServerAnswer answer) {
        // Covers widthInChunks chunks per side and the section's height; positions are blocks
        // offset by the section's minimum corner.
        SectionLight light = new SectionLight(section.minBlockX(), section.minBlockZ(), section.minY(),
            widthInChunks * 16, section.maxY() - section.minY());
        int reopen = skyReopenGap();
        for (ChunkColumn column : columns) {
            ChunkPos pos = column.column().getPos();
            int dx = pos.x - section.chunkMinX();
            int dz = pos.z - section.chunkMinZ();
            int[] occlusion = answer.occlusionOf(dx, dz, widthInChunks);
            // Roof gaps probed once per 4x4 quart of the chunk.
            int[] probedGaps = new int[16];
            Arrays.fill(probedGaps, Integer.MIN_VALUE);
            LevelChunkSection[] raw = ((ICubicColumn) column.column()).bcc$rawSections();
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    int gap = roofGap(section, column, x, z, probedGaps, reopen, occlusion);
                    // Open columns get the sky entering at the top; roofed or shaded ones get 0.
                    light.setTop(dx * 16 + x, dz * 16 + z, gap, gap < 0 ? skyAtTop(section, column, x, z) : 0);
                }
            }
            // Chunks absent from the list, whether coming or failed, stay unknown and become
            // opaque in compute.
            light.markKnown(dx, dz, groundShadeY(column.prelim()));
            if (column.window() == null) {
                continue;
            }
            for (int y = section.minY(); y < section.maxY(); y++) {
                if (!column.generated(y)) {
                    // Below a rock window the cells are lodFill; otherwise cells outside the
                    // window stay air.
                    if (column.rock(y)) {
                        for (int z = 0; z < 16; z++) {
                            for (int x = 0; x < 16; x++) {
                                light.setBlock(dx * 16 + x, y, dz * 16 + z, lodFill);
                            }
                        }
                    }
                    continue;
                }
                LevelChunkSection cube = raw[column.column().getSectionIndex(y)];
                // With the loop's increment, y |= 15 lands on the next cube's bottom.
                if (cube.hasOnlyAir()) {
                    y |= 15; // skip the rest of this empty 16-block layer
                    continue;
                }
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        light.setBlock(dx * 16 + x, y, dz * 16 + z, cube.getBlockState(x, y & 15, z));
                    }
                }
            }
        }
        light.compute(reopen);
        return light;
    }

    /** Block and sky light of a section, flooded over six neighbours. */
    private static final class SectionLight {

        /**
         * Opacity 15 blocks light completely; compute also gives it to every cell of an unknown
         * chunk.
         */
        private static final byte OCCLUDING = 15;

        private final int minX;
        private final int minZ;
        private final int minY;
        private final int size;
        private final int height;
        private final byte[] opacity;
        private final byte[] emission;
        private final byte[] sky;
        private final byte[] block;
        /** Per column: the gap from the section top to the roof above it (negative when open). */
        private final int[] topGap;
        /** Per column: the sky level entering from above when the column is open. */
        private final byte[] topLevel;
        /** Per chunk: whether its cells were filled in (otherwise they count as opaque). */
        private final boolean[] known;
        /** Per chunk: the height below which sky light does not reopen. */
        private final int[] shadeY;

        SectionLight(int minX, int minZ, int minY, int size, int height) {
            this.minX = minX;
            this.minZ = minZ;
            this.minY = minY;
            this.size = size;
            this.height = height;
            // Four byte arrays of size * size * height; a section 32 blocks wide and 64 high has
            // 65,536 cells each.
            int cells = size * size * height;
            this.opacity = new byte[cells];
            this.emission = new byte[cells];
            this.sky = new byte[cells];
            this.block = new byte[cells];
            this.topGap = new int[size * size];
            this.topLevel = new byte[size * size];
            this.known = new boolean[(size / 16) * (size / 16)];
            this.shadeY = new int[(size / 16) * (size / 16)];
            Arrays.fill(this.shadeY, Integer.MIN_VALUE);
        }

        private int cell(int x, int y, int z) {
            // x runs fastest, then z, then y, so one horizontal layer is size * size cells.
            return (y * this.size + z) * this.size + x;
        }

        void setTop(int x, int z, int gap, int level) {
            this.topGap[z * this.size + x] = gap;
            this.topLevel[z * this.size + x] = (byte) level;
        }

        /** Records a cell's opacity (occluders fully opaque, others by their light block) and emission. */
        void setBlock(int x, int y, int z, BlockState state) {
            int cell = cell(x, y - this.minY, z);
            // canOcclude blocks are fully opaque and air stays 0; other blocks use their light
            // block value, capped at 15.
            if (state.canOcclude()) {
                this.opacity[cell] = OCCLUDING;
            } else if (!state.isAir()) {
                this.opacity[cell] = (byte) Math.min((int) OCCLUDING, state.getLightBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO));
            }
            this.emission[cell] = (byte) state.getLightEmission();
        }

        /** Marks a chunk's cells as filled in and stores its shade height. */
        void markKnown(int chunkDx, int chunkDz, int groundShadeY) {
            this.known[chunkDz * (this.size / 16) + chunkDx] = true;
            this.shadeY[chunkDz * (this.size / 16) + chunkDx] = groundShadeY;
        }

        /** Sky light of the cell above; above the section it comes from the column's top. */
        int skyAbove(int blockX, int y, int blockZ) {
            int x = blockX - this.minX;
            int z = blockZ - this.minZ;
            int rel = y + 1 - this.minY;
            // Above the section, the column's top level applies when it is open, and 0 under a
            // roof.
            if (rel >= this.height) {
                return topSky(x, z);
            }
            return this.sky[cell(x, rel, z)];
        }

        /** Block light of the cell above; none above the section. */
        int blockAbove(int blockX, int y, int blockZ) {
            int rel = y + 1 - this.minY;
            return rel >= this.height ? 0 : this.block[cell(blockX - this.minX, rel, blockZ - this.minZ)];
        }

        /** Sky light at a cell; above the section it comes from the column's top. */
        int skyAt(int blockX, int y, int blockZ) {
            int rel = y - this.minY;
            return rel >= this.height ? topSky(blockX - this.minX, blockZ - this.minZ) : this.sky[cell(blockX - this.minX, rel, blockZ - this.minZ)];
        }

        /** Block light at a cell; none above the section. */
        int blockAt(int blockX, int y, int blockZ) {
            int rel = y - this.minY;
            return rel >= this.height ? 0 : this.block[cell(blockX - this.minX, rel, blockZ - this.minZ)];
        }

        /** Sky entering a column from above the section. */
        private int topSky(int x, int z) {
            int gap = this.topGap[z * this.size + x];
            return gap < 0 ? this.topLevel[z * this.size + x] : 0;
        }

        /**
         * Makes unknown chunks opaque, seeds sky light down each column from its top, then floods
         * sky light and block light from the emitters.
         */
        void compute(int reopen) {
            int chunks = this.size / 16;
            for (int cz = 0; cz < chunks; cz++) {
                for (int cx = 0; cx < chunks; cx++) {
                    if (this.known[cz * chunks + cx]) {
                        continue;
                    }
                    for (int rel = 0; rel < this.height; rel++) {
                        for (int z = cz * 16; z < cz * 16 + 16; z++) {
                            // Each unknown chunk is filled one 16-cell row at a time along x.
                            int from = cell(cx * 16, rel, z);
                            Arrays.fill(this.opacity, from, from + 16, OCCLUDING);
                        }
                    }
                }
            }
            IntArrayFIFOQueue queue = new IntArrayFIFOQueue();
            for (int z = 0; z < this.size; z++) {
                for (int x = 0; x < this.size; x++) {
                    int gap = this.topGap[z * this.size + x];
                    int reopenAboveY = this.shadeY[z / 16 * chunks + x / 16];
                    // A column starts open only when nothing roofs it and the section's top cell
                    // is at or above the chunk's shade height.
                    boolean open = gap < 0 && this.minY + this.height - 1 >= reopenAboveY;
                    int level = open ? (int) this.topLevel[z * this.size + x] : 0;
                    // A shaded column starts far from the reopen distance.
                    int airBelowRoof = gap == Integer.MAX_VALUE ? Integer.MIN_VALUE / 2 : Math.max(gap, 0);
                    for (int rel = this.height - 1; rel >= 0; rel--) {
                        int cell = cell(x, rel, z);
                        int o = this.opacity[cell];
                        // An occluding cell closes the column and restarts the count of cells
                        // below a roof.
                        if (o >= OCCLUDING) {
                            open = false;
                            level = 0;
                            airBelowRoof = 0;
                            continue;
                        }
                        // Enough non-occluding cells below a roof reopen the column to full sky.
                        if (!open && ++airBelowRoof >= reopen && rel + this.minY >= reopenAboveY) {
                            open = true;
                            level = 15;
                        }
                        if (open) {
                            // Full sky passes down through fully transparent cells without loss;
                            // otherwise each cell costs at least one level, so a cell with light
                            // block 2 turns 12 into 10.
                            int here = level == 15 && o == 0 ? 15 : Math.max(0, level - Math.max(1, o));
                            this.sky[cell] = (byte) here;
                            level = here;
                            // Only levels above 1 can still reach a neighbour.
                            if (here > 1) {
                                queue.enqueue(cell);
                            }
                        }
                    }
                }
            }
            flood(this.sky, queue);
            // After the sky flood, block light starts from each emitter, reusing the now-empty
            // queue.
            for (int cell = 0; cell < this.emission.length; cell++) {
                if (this.emission[cell] > 0) {
                    this.block[cell] = this.emission[cell];
                    if (this.emission[cell] > 1) {
                        queue.enqueue(cell);
                    }
                }
            }
            flood(this.block, queue);
        }

        private void flood(byte[] light, IntArrayFIFOQueue queue) {
            int layer = this.size * this.size;
            while (!queue.isEmpty()) {
                int cell = queue.dequeueInt();
                int value = light[cell];
                // The value is read when the cell is dequeued, so any later raise is the one
                // spread.
                if (value <= 1) {
                    continue;
                }
                // Decodes the cell index back into x, z and y by the layout of cell.
                int x = cell % this.size;
                int z = cell / this.size % this.size;
                int y = cell / layer;
                if (x > 0) {
                    spread(light, queue, cell - 1, value);
                }
                if (x < this.size - 1) {
                    spread(light, queue, cell + 1, value);
                }
                if (z > 0) {
                    spread(light, queue, cell - this.size, value);
                }
                if (z < this.size - 1) {
                    spread(light, queue, cell + this.size, value);
                }
                if (y > 0) {
                    spread(light, queue, cell - layer, value);
                }
                if (y < this.height - 1) {
                    spread(light, queue, cell + layer, value);
                }
            }
        }

        private void spread(byte[] light, IntArrayFIFOQueue queue, int neighbour, int value) {
            int o = this.opacity[neighbour];
            if (o >= OCCLUDING) {
                return;
            }
            // Each step costs at least one level, more through translucent blocks.
            int reached = value - Math.max(1, o);
            // A neighbour changes and is queued only when the new level is higher, which bounds
            // the flood.
            if (reached > light[neighbour]) {
                light[neighbour] = (byte) reached;
                if (reached > 1) {
                    queue.enqueue(neighbour);
                }
            }
        }
    }

    /** Encodes column ({@code x}, {@code z}) of a section using the section's computed light. */
    private List<DhApiTerrainDataPoint> encodeLitColumn(Section section, ChunkColumn column, int x, int z, SectionLight light, @Nullable Holder<Biome> fallbackBiome) {
        RunBuilder runs = new RunBuilder(section.minY(), section.maxY(), section.maxY());
        LevelChunkSection[] raw = ((ICubicColumn) column.column()).bcc$rawSections();
        ChunkPos pos = column.column().getPos();
        int blockX = pos.getMinBlockX() + x;
        int blockZ = pos.getMinBlockZ() + z;
        for (int y = section.maxY() - 1; y >= section.minY(); y--) {
            BlockState state;
            Holder<Biome> biome;
            // Outside the window: rock or air, in the chunk's fallback biome or one looked up at
            // the block.
            if (!column.generated(y)) {
                state = column.rock(y) ? this.lodFill : this.air;
                biome = fallbackBiome != null ? fallbackBiome : biomeAt(blockX, y, blockZ);
            } else {
                LevelChunkSection cube = raw[column.column().getSectionIndex(y)];
                biome = cube.getNoiseBiome(x >> 2, (y & 15) >> 2, z >> 2);
                state = cube.hasOnlyAir() ? this.air : cube.getBlockState(x, y & 15, z);
            }
            int sky;
            int blockLight;
            // Air takes the light of its own cell. A solid block takes the sky of the cell above
            // it and the larger of its own emission and the block light above.
            if (state.isAir()) {
                sky = light.skyAt(blockX, y, blockZ);
                blockLight = light.blockAt(blockX, y, blockZ);
            } else {
                sky = light.skyAbove(blockX, y, blockZ);
                blockLight = Math.max(state.getLightEmission(), light.blockAbove(blockX, y, blockZ));
            }
            runs.add(state, biome, sky, blockLight, 1);
        }
        return runs.finish();
    }

    /**
     * Distance from the section top to the first occluding block above column ({@code x}, {@code z}):
     * -1 when the column is open to the sky, {@link Integer#MAX_VALUE} when it is shaded.
     */
    private int roofGap(Section section, ChunkColumn column, int x, int z, int[] probedGaps, int reopen, int @Nullable [] occlusion) {
        int top = section.maxY();
        // Occlusion from a loaded column rising above the section top means shaded.
        if (occlusion != null && occlusion[x + 16 * z] > top) {
            return Integer.MAX_VALUE;
        }
        // A section whose top lies below the shade height is shaded as well.
        if (top - 1 < groundShadeY(column.prelim())) {
            return Integer.MAX_VALUE;
        }
        int from = top;
        if (column.generated(top)) {
            LevelChunkSection[] raw = ((ICubicColumn) column.column()).bcc$rawSections();
            // Scans the generated cubes above the section, up to reopen blocks or the window top;
            // an all-air cube is skipped whole.
            int limit = Math.min(top + reopen, (column.window().maxSectionY() + 1) << 4);
            for (int y = top; y < limit; y++) {
                LevelChunkSection cube = raw[column.column().getSectionIndex(y)];
                if (cube.hasOnlyAir()) {
                    y |= 15;
                    continue;
                }
                if (cube.getBlockState(x, y & 15, z).canOcclude()) {
                    return y - top;
                }
            }
            from = limit;
        }
        // No occluder within the reopen distance: the column is open.
        if (from >= top + reopen) {
            return -1;
        }
        // Above the generated cubes the roof is probed once per 4x4 quart, at its centre.
        int quart = (x >> 2) + 4 * (z >> 2);
        if (probedGaps[quart] == Integer.MIN_VALUE) {
            ChunkPos pos = column.column().getPos();
            // Probe position is the quart's centre, e.g. x 5 probes block 6 of the chunk.
            probedGaps[quart] = probeRoofGap(pos.getMinBlockX() + (x & ~3) + 2, pos.getMinBlockZ() + (z & ~3) + 2, from, top, reopen, column.prelim());
        }
        return probedGaps[quart];
    }

    /** Probes ungenerated terrain from {@code from} upward for a roof, every 8 blocks; -1 if none is found. */
    private int probeRoofGap(int blockX, int blockZ, int from, int top, int reopen, int @Nullable [] prelim) {
        if (this.surfaceSource != null) {
            LodSurfaceSource.Column column = new LodSurfaceSource.Column();
            // The source only tells whether the ground lies above from; if it does, the gap is
            // from - top, at least 0.
            return this.surfaceSource.lodColumn(blockX, blockZ, 0, column) && column.ground > from ? Math.max(0, from - top) : -1;
        }
        if (this.finalDensity == null) {
            return -1;
        }
        int limit = Math.min(this.levelMax, top + reopen);
        // Ground probing stops 256 blocks above the highest preliminary surface, or at the band
        // top when no range is known.
        int groundCeiling = prelim != null ? prelim[1] + 256 : this.terrainMax;
        for (int y = from; y < limit; y += ROOF_PROBE_STEP) {
            boolean inSkyLayer = this.skyMin < this.skyMax && y >= this.skyMin && y < this.skyMax;
            if (inSkyLayer || y < groundCeiling && y < this.terrainMax) {
                if (isSolid(blockX, y, blockZ)) {
                    return y - top;
                }
                continue;
            }
            // Above the ground: jump to the sky layer if one lies ahead, otherwise nothing is above.
            if (this.skyMin >= this.skyMax || y >= this.skyMin || this.skyMin >= limit) {
                return -1;
            }
            // The loop's next step lands exactly on skyMin.
            y = this.skyMin - ROOF_PROBE_STEP;
        }
        return -1;
    }

    /**
     * Encodes column ({@code x}, {@code z}) of a section top to bottom, with sky light derived from
     * the roof {@code gap} above it.
     */
    private List<DhApiTerrainDataPoint> encodeColumn(Section section, ChunkColumn column, int x, int z, int gap, int reopen, @Nullable Holder<Biome> fallbackBiome) {
        RunBuilder runs = new RunBuilder(section.minY(), section.maxY(), section.maxY());
        // Shaded columns never reopen, open ones start with skyAtTop, and roofed ones carry their
        // gap.
        LightState light = (gap == Integer.MAX_VALUE ? LightState.shaded() : gap < 0 ? LightState.open(skyAtTop(section, column, x, z)) : LightState.roofed(gap)).shadeBelow(groundShadeY(column.prelim()));
        LevelChunkSection[] raw = ((ICubicColumn) column.column()).bcc$rawSections();
        for (int y = section.maxY() - 1; y >= section.minY(); ) {
            // Walks in 4-block quarts, so all-air stretches are emitted in one call; y 63 gives
            // quartBottom 60 and count 4.
            int quartBottom = Math.max(section.minY(), y & ~3);
            int count = y - quartBottom + 1;
            if (!column.generated(y)) {
                Holder<Biome> biome = fallbackBiome != null ? fallbackBiome : biomeAt(column.column().getPos().getMinBlockX() + x, y, column.column().getPos().getMinBlockZ() + z);
                light.emitOpen(runs, this.air, biome, count, reopen);
                y = quartBottom - 1;
                continue;
            }
            LevelChunkSection cube = raw[column.column().getSectionIndex(y)];
            Holder<Biome> biome = cube.getNoiseBiome(x >> 2, (y & 15) >> 2, z >> 2);
            if (cube.hasOnlyAir()) {
                light.emitOpen(runs, this.air, biome, count, reopen);
                y = quartBottom - 1;
                continue;
            }
            for (; y >= quartBottom; y--) {
                BlockState state = cube.getBlockState(x, y & 15, z);
                light.emitBlock(runs, state, biome, reopen);
            }
        }
        return runs.finish();
    }

    /**
     * Sky level entering column ({@code x}, {@code z}) at the section top: full unless the top
     * block holds fluid, in which case it is dimmed by the generated blocks above and, below sea
     * level, by the remaining depth.
     */
    private int skyAtTop(Section section, ChunkColumn column, int x, int z) {
        int top = section.maxY();
        if (!column.generated(top - 1)) {
            return 15;
        }
        LevelChunkSection[] raw = ((ICubicColumn) column.column()).bcc$rawSections();
        // top - 1 & 15 groups as (top - 1) & 15.
        if (raw[column.column().getSectionIndex(top - 1)].getBlockState(x, top - 1 & 15, z).getFluidState().isEmpty()) {
            return 15;
        }
        int dimmed = 0;
        int y = top;
        // Example: four blocks above, each dimming by 1, then one that does not dim: 15 - 4 = 11.
        for (; column.generated(y) && dimmed < 15; y++) {
            LevelChunkSection cube = raw[column.column().getSectionIndex(y)];
            int dims = cube.hasOnlyAir() ? 0 : cube.getBlockState(x, y & 15, z).getLightBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            if (dims == 0) {
                return 15 - dimmed;
            }
            dimmed += dims;
        }
        // Past the generated cubes, assume fluid continues up to sea level.
        if (dimmed < 15 && y < this.seaLevel) {
            dimmed += this.seaLevel - y;
        }
        return Math.max(0, 15 - dimmed);
    }

    /** Running sky light state while a column is encoded top to bottom. */
    private static final class LightState {

        /**
         * open: sky reaches the current cell; gap: non-occluding cells since the last roof; level:
         * the sky level while open.
         */
        boolean open;
        int gap;
        int level = 15;
        /** The translucent block whose run is dimming the sky; the run keeps the level read at its top. */
        @Nullable
        BlockState dimmingRun;
        int dimmingRunSky;

        static LightState open(int level) {
            LightState state = new LightState();
            state.open = true;
            state.level = level;
            return state;
        }

        static LightState roofed(int gap) {
            LightState state = new LightState();
            state.gap = gap;
            return state;
        }

        /** A shaded column: starts far from the reopen distance, so it stays dark. */
        static LightState shaded() {
            LightState state = new LightState();
            // Half of Integer.MIN_VALUE: increments never bring it up to a reopen distance.
            state.gap = -1073741824;
            return state;
        }

        /** Sky does not reopen below this height. */
        int reopenAboveY = Integer.MIN_VALUE;

        LightState shadeBelow(int prelimCeiling) {
            this.reopenAboveY = prelimCeiling;
            return this;
        }

        /** Emits one block, reopening the sky after enough non-occluding blocks under a roof. */
        void emitBlock(RunBuilder runs, BlockState state, Holder<Biome> biome, int reopen) {
            boolean occludes = state.canOcclude();
            // runs.y - 1 is the Y of this block, because the builder has not moved yet.
            if (!this.open && !occludes && ++this.gap >= reopen && runs.y - 1 >= this.reopenAboveY) {
                this.open = true;
                this.level = 15;
            }
            int sky = this.open ? this.level : 0;
            if (occludes) {
                this.open = false;
                this.gap = 0;
                this.dimmingRun = null;
            } else if (this.open) {
                int dims = state.getLightBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
                if (dims > 0) {
                    // A run of the same translucent block keeps the sky level read at its top.
                    if (state != this.dimmingRun) {
                        this.dimmingRun = state;
                        this.dimmingRunSky = sky;
                    }
                    sky = this.dimmingRunSky;
                    // The level keeps falling inside the run, so the block after the run sees the
                    // dimmed value.
                    this.level = Math.max(0, this.level - dims);
                } else {
                    this.dimmingRun = null;
                }
            }
            runs.add(state, biome, sky, state.getLightEmission(), 1);
        }

        /** Emits {@code count} solid blocks; only the topmost gets the sky level above it. */
        void emitSolid(RunBuilder runs, BlockState state, Holder<Biome> biome, int count) {
            if (count <= 0) {
                return;
            }
            // The top block gets the open level and the rest 0, so count blocks become at most two
            // runs.
            int sky = this.open ? this.level : 0;
            this.open = false;
            this.gap = 0;
            this.dimmingRun = null;
            runs.add(state, biome, sky, state.getLightEmission(), 1);
            if (count > 1) {
                runs.add(state, biome, 0, state.getLightEmission(), count - 1);
            }
        }

        /**
         * Emits {@code count} open cells: dark until the reopen distance is reached, fully lit
         * below that, split into at most two runs.
         */
        void emitOpen(RunBuilder runs, BlockState state, Holder<Biome> biome, int count, int reopen) {
            if (count <= 0) {
                return;
            }
            this.dimmingRun = null;
            if (this.open) {
                runs.add(state, biome, this.level, 0, count);
                return;
            }
            // Example: gap 3, reopen 32 and 40 cells give 28 dark cells, then the sky reopens for
            // the remaining 12.
            int dark = Math.min(count, Math.max(0, reopen - this.gap - 1));
            if (dark < count && runs.y - 1 - dark < this.reopenAboveY) {
                dark = count; // the reopening cell would lie below the shade height
            }
            if (dark > 0) {
                runs.add(state, biome, 0, 0, dark);
            }
            // gap grows even for lit cells; emitBlock only consults it while closed.
            this.gap += count;
            if (count > dark) {
                this.open = true;
                this.level = 15;
                runs.add(state, biome, 15, 0, count - dark);
            }
        }
    }

    /** Merges per-block samples into data point runs, top first. */
    private final class RunBuilder {

        private final int minY;
        private final int maxY;
        private final List<DhApiTerrainDataPoint> points = new ArrayList<>(8);

        /**
         * Next Y to fill from the top. It may start above maxY, in which case the first adds are
         * clipped and only move it.
         */
        private int y;

        @Nullable
        private BlockState state;
        /**
         * -1 means a plain, untinted block.
         */
        private int tint = -1;
        private Holder<Biome> biome;
        private int sky;
        private int light;
        private int runTop;
        private int runBottom;

        RunBuilder(int minY, int maxY, int startY) {
            this.minY = minY;
            this.maxY = maxY;
            this.y = startY;
        }

        void add(BlockState state, Holder<Biome> biome, int sky, int light, int count) {
            add(state, -1, biome, sky, light, count);
        }

        /** Adds the next {@code count} positions downward, clipped to the builder's range. */
        void add(BlockState state, int tint, Holder<Biome> biome, int sky, int light, int count) {
            // Example: a builder for 0..64 starting at 80, then an add of 20: top is 64, y becomes
            // 60, and the run covers 60..63. An add of 10 first would lie wholly above and only
            // move y.
            int top = Math.min(this.y, this.maxY);
            this.y -= count;
            int bottom = Math.max(this.y, this.minY);
            if (top <= bottom) {
                return;
            }
            // A change in any attribute ends the current run, and equal neighbours merge. States
            // and biomes compare by identity.
            if (this.state != null && (state != this.state || tint != this.tint || biome != this.biome ||
                sky != this.sky || light != this.light)) {
                flush();
            }
            if (this.state == null) {
                this.state = state;
                this.tint = tint;
                this.biome = biome;
                this.sky = sky;
                this.light = light;
                this.runTop = top;
            }
            this.runBottom = bottom;
        }

        private void flush() {
            // Points are stored relative to minY.
            this.points.add(BccCubicDhWorldGenerator.this.point(this.state, this.tint, this.biome, this.sky, this.light,
                this.runBottom - this.minY, this.runTop - this.minY));
            this.state = null;
            this.tint = -1;
        }

        /** Flushes the pending run and fills any uncovered space at the bottom with lit air. */
        List<DhApiTerrainDataPoint> finish() {
            Holder<Biome> lastBiome = this.biome;
            if (this.state != null) {
                flush();
            }
            // covered is the lowest relative Y written so far, the bottom of the last point.
            int covered = this.points.isEmpty() ? this.maxY - this.minY : this.points.get(this.points.size() - 1).bottomYBlockPos;
            if (covered > 0) {
                // The space left below is filled with fully lit air in the last biome.
                this.points.add(BccCubicDhWorldGenerator.this.point(BccCubicDhWorldGenerator.this.air, lastBiome != null ? lastBiome : BccCubicDhWorldGenerator.this.defaultBiome, 15, 0, 0, covered));
            }
            return this.points;
        }
    }

    /**
     * Samples a chunk on a coarse 3x3 grid and returns {lowest ground, highest ground or water,
     * smallest water depth}, or null when the source cannot answer one of the samples.
     */
    private int @Nullable [] sourceRange(int chunkX, int chunkZ) {
        LodSurfaceSource.Column column = new LodSurfaceSource.Column();
        int lowest = Integer.MAX_VALUE;
        int highest = Integer.MIN_VALUE;
        int shallowest = Integer.MAX_VALUE;
        // x and z take 0, 8 and 16, with 16 capped to 15: nine columns at the corners, edge
        // middles and centre.
        for (int x = 0; x <= 16; x += 8) {
            for (int z = 0; z <= 16; z += 8) {
                // chunkX << 4 has zero low bits, so the OR adds the block offset.
                if (!this.surfaceSource.lodColumn(chunkX << 4 | Math.min(x, 15), chunkZ << 4 | Math.min(z, 15), 0, column)) return null;
                lowest = Math.min(lowest, column.ground);
                highest = Math.max(highest, Math.max(column.ground, column.water));
                // Water below ground counts as depth 0.
                shallowest = Math.min(shallowest, Math.max(0, column.water - column.ground));
            }
        }
        return new int[]{lowest, highest, shallowest};
    }

    @Nullable
    private SourceGrid sourceGrid(Section section) {
        SurfaceKey key = new SurfaceKey(section.detail(), section.lodX(), section.lodZ());
        synchronized (this.sourceGrids) {
            SourceGrid cached = this.sourceGrids.get(key);
            if (cached != null) return cached;
        }
        CompletableFuture<SourceGrid> mine = new CompletableFuture<>();
        CompletableFuture<SourceGrid> first = this.sourceGridsInTheMaking.putIfAbsent(key, mine);
        // Callers arriving while another thread builds wait for it, and they get null if that
        // builder failed.
        if (first != null) return first.join();
        try {
            SourceGrid grid = null;
            // Up to four attempts: after each, the source epoch, cacheEpoch and, for detailed
            // sections, aheadEpoch must be unchanged. After the fourth, the last grid is returned
            // without a cache entry.
            for (int attempt = 0; attempt < 4; attempt++) {
                long epoch = this.cacheEpoch.get();
                long sourceEpoch = this.surfaceSource.lodEpoch();
                // Only detailed sections read pre-generated tiles, so only they depend on the tile epoch.
                boolean readsTiles = section.detail() <= AHEAD_MAX_DETAIL;
                long ahead = this.aheadEpoch.get();
                grid = this.askSourceGrid(section, key);
                if (this.surfaceSource.lodEpoch() == sourceEpoch && this.cacheEpoch.get() == epoch && (!readsTiles || this.aheadEpoch.get() == ahead)) break;
                // Something changed while building: drop the stale grid and try again.
                synchronized (this.sourceGrids) {
                    this.sourceGrids.remove(key);
                }
            }
            mine.complete(grid);
            return grid;
        } catch (RuntimeException | Error exception) {
            // Waiting callers get null rather than the exception, which is rethrown here.
            mine.complete(null);
            throw exception;
        } finally {
            this.sourceGridsInTheMaking.remove(key, mine);
        }
    }

    /** Requests the per-column samples a section is built from; see {@link #sourceGrid(Section)}. */
    @Nullable
    private SourceGrid askSourceGrid(Section section, SurfaceKey key) {
        int width = section.width();
        int stride = section.stride();
        int[] ground = new int[width * width];
        int[] water = new int[width * width];
        Holder<Biome>[] biomeGrid = new Holder[width * width];
        BlockState[] tops = new BlockState[width * width];
        Boolean[] frozen = new Boolean[width * width];
        byte[] canopy = new byte[width * width];
        BlockState[] canopyBlocks = new BlockState[width * width];
        byte[] trunk = new byte[width * width];
        BlockState[] trunkBlocks = new BlockState[width * width];
        // Covers are only kept on the most detailed sections.
        BlockState[] covers = section.detail() == 0 ? new BlockState[width * width] : null;
        int[] skins = new int[width * width];
        int[][] gapsGrid = new int[width * width][];
        BlockState[][] gapBlocksGrid = new BlockState[width * width][];
        int[][] gapSkyGrid = new int[width * width][];
        int[][] layerTopsGrid = new int[width * width][];
        BlockState[][] layerBlocksGrid = new BlockState[width * width][];
        int[] topTints = new int[width * width];
        int[][] gapTintsGrid = new int[width * width][];
        int[][] layerTintsGrid = new int[width * width][];
        boolean[][] gapWaterGrid = new boolean[width * width][];
        // Pre-generated tiles are read only at AHEAD_MAX_DETAIL or finer.
        DhCubicPregen ahead = section.detail() <= AHEAD_MAX_DETAIL ? DhCubicPregen.of(this.level) : null;
        boolean[] spans = ahead == null ? null : new boolean[width * width];
        BlockState[] caps = null;
        long aheadKey = Long.MIN_VALUE;
        AheadTile aheadTile = null;
        LodSurfaceSource.Column column = new LodSurfaceSource.Column();
        // Prefetching is only a hint; the per-column requests below still work without it.
        try {
            // The prefetch covers the section's block footprint.
            this.surfaceSource.lodPrefetch(section.minBlockX(), section.minBlockZ(), section.minBlockX() + width * stride - 1, section.minBlockZ() + width * stride - 1, section.detail());
        } catch (RuntimeException ignored) {
        }
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < width; z++) {
                // The Column object is reused, so every optional field is reset; otherwise a field
                // the source leaves alone would carry over from the previous sample.
                column.biome = null;
                column.top = null;
                column.frozen = null;
                column.canopy = 0;
                column.canopyBlock = null;
                column.trunk = 0;
                column.trunkBlock = null;
                column.canopyCap = null;
                column.cover = null;
                column.skin = -1;
                column.gaps = null;
                column.gapBlocks = null;
                column.gapSky = null;
                column.layerTops = null;
                column.layerBlocks = null;
                column.topTint = -1;
                column.gapTints = null;
                column.layerTints = null;
                column.gapWater = null;
                column.canopySpans = false;
                // Sampled at the centre of each stride square, e.g. offset 2 at stride 4. Any
                // sample the source cannot answer abandons the whole grid.
                if (!this.surfaceSource.lodColumn(section.minBlockX() + x * stride + stride / 2, section.minBlockZ() + z * stride + stride / 2, section.detail(), column))
                    return null;
                int i = x + width * z;
                // Dry columns take extra detail from the pre-generated 128-block tile covering them.
                if (ahead != null && column.water <= column.ground) {
                    int blockX = section.minBlockX() + x * stride;
                    int blockZ = section.minBlockZ() + z * stride;
                    // The 128-block tile holding this column; the last tile is remembered, so
                    // neighbouring columns that share it fetch it once.
                    long tileKey = ChunkPos.asLong(blockX >> 7, blockZ >> 7);
                    if (tileKey != aheadKey) {
                        aheadKey = tileKey;
                        aheadTile = ahead.tile(blockX >> 7, blockZ >> 7);
                    }
                    if (aheadTile != null) {
                        aheadTile.apply(blockX & 127, blockZ & 127, stride, column);
                        spans[i] = column.canopySpans;
                    }
                }
                // Caps are kept only for columns with a canopy, and the array is created on first
                // use.
                if (column.canopyCap != null && column.canopyBlock != null && column.canopy > 0) {
                    if (caps == null) caps = new BlockState[width * width];
                    caps[i] = column.canopyCap;
                }
                ground[i] = column.ground;
                // Water is stored at least at ground height, so water > ground means wet.
                water[i] = Math.max(column.ground, column.water);
                biomeGrid[i] = column.biome != null ? column.biome : this.defaultBiome;
                tops[i] = column.top;
                skins[i] = column.skin;
                gapsGrid[i] = column.gaps;
                gapBlocksGrid[i] = column.gapBlocks;
                gapSkyGrid[i] = column.gapSky;
                layerTopsGrid[i] = column.layerTops;
                layerBlocksGrid[i] = column.layerBlocks;
                topTints[i] = column.topTint;
                gapTintsGrid[i] = column.gapTints;
                layerTintsGrid[i] = column.layerTints;
                gapWaterGrid[i] = column.gapWater;
                frozen[i] = column.frozen;
                // Canopy and trunk heights are clamped to 0..127 to fit a byte; a column without a
                // canopy may carry a cover instead, at detail 0.
                if (column.canopyBlock != null && column.canopy > 0) {
                    canopy[i] = (byte) Math.min(127, column.canopy);
                    canopyBlocks[i] = column.canopyBlock;
                    trunk[i] = (byte) Math.max(0, Math.min(127, column.trunk));
                    trunkBlocks[i] = column.trunkBlock;
                } else if (covers != null) covers[i] = column.cover;
            }
        }
        SourceGrid grid = new SourceGrid(ground, water, biomeGrid, tops, frozen, canopy, canopyBlocks, trunk, trunkBlocks, covers, skins, gapsGrid, gapBlocksGrid, gapSkyGrid, layerTopsGrid, layerBlocksGrid, topTints, gapTintsGrid, layerTintsGrid, gapWaterGrid, spans, caps);
        // The grid is cached here, and sourceGrid removes it again if an epoch moved.
        synchronized (this.sourceGrids) {
            this.sourceGrids.put(key, grid);
        }
        return grid;
    }

    /** Asks DH to regenerate a section's area after a short delay. */
    private void requeueLater(Section section) {
        int x0 = section.chunkMinX() << 4;
        int z0 = section.chunkMinZ() << 4;
        // Example: width 32 at detail 2 covers 128 blocks from the section's first chunk.
        int blocks = section.width() << section.detail();
        // Runs after 1.5 seconds on the delayed executor; any failure is ignored.
        CompletableFuture.delayedExecutor(1500, TimeUnit.MILLISECONDS).execute(() -> {
            try {
                DhApiCubic.regenerateCubicLods(this.levelWrapper, x0, z0, x0 + blocks - 1, z0 + blocks - 1);
            } catch (LinkageError | RuntimeException ignored) {
                // Regeneration is best effort.
            }
        });
    }

    /** Fills a section from the per-column samples; see {@link #sourceGrid(Section)}. */
    private void sourceSection(Section section, IDhApiFullDataSource pooled) {
        SourceGrid grid = this.sourceGrid(section);
        if (grid == null) return;
        this.sourceColumns(section, pooled, grid, 0, section.width(), 0, section.width(), EDhApiWorldGenerationStep.SURFACE);
    }

    /** Parses an "x,z" block column to trace, or null when absent or malformed. */
    private static int @Nullable [] sourceTraceOf(@Nullable String value) {
        if (value == null) return null;
        // Example: "100, -40" gives {100, -40}.
        String[] parts = value.split(",");
        try {
            return parts.length == 2
                ? new int[]{Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim())}
                : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private List<DhApiTerrainDataPoint> sourceColumnOf(Section section, SourceGrid grid, int x, int z, int extendedTop, int reopen) {
        int i = x + section.width() * z;
        int stride = section.stride();
        return this.sourceColumn(section, section.minBlockX() + x * stride, section.minBlockZ() + z * stride, grid.ground()[i], grid.water()[i], grid.biomes()[i], grid.tops()[i], grid.frozen()[i], grid.canopy()[i], grid.canopyBlocks()[i], grid.trunk()[i], grid.trunkBlocks()[i], grid.covers() == null ? null : grid.covers()[i], grid.skins()[i], grid.gaps()[i], grid.gapBlocks()[i], grid.gapSky()[i], grid.layerTops()[i], grid.layerBlocks()[i], grid.topTints()[i], grid.gapTints()[i], grid.layerTints()[i], grid.gapWater()[i], grid.spans() != null && grid.spans()[i], grid.caps() == null ? null : grid.caps()[i], extendedTop, reopen);
    }

    private void sourceColumns(
        Section section, IDhApiFullDataSource pooled, SourceGrid grid, int x0, int x1, int z0, int z1, EDhApiWorldGenerationStep step
    ) {
        int width = section.width();
        int stride = section.stride();
        int reopen = this.skyReopenGap();
        int extendedTop = Math.max(section.maxY(), Math.min(this.levelMax, section.maxY() + reopen));
        // The column range is clipped to the section width.
        x1 = Math.min(x1, width);
        z1 = Math.min(z1, width);
        for (int x = x0; x < x1; x++) {
            for (int z = z0; z < z1; z++) {
                int i = x + width * z;
                List<DhApiTerrainDataPoint> points = this.sourceColumnOf(section, grid, x, z, extendedTop, reopen);
                // The bcc.dhSourceTrace property (x,z) logs the points of the column covering that block.
                if (SOURCE_TRACE != null) {
                    int bx = section.minBlockX() + x * stride;
                    int bz = section.minBlockZ() + z * stride;
                    // Example: at stride 4, the column at bx 96 traces blocks 96 to 99.
                    if (SOURCE_TRACE[0] >= bx && SOURCE_TRACE[0] < bx + stride && SOURCE_TRACE[1] >= bz && SOURCE_TRACE[1] < bz + stride) {
                        StringBuilder sb = new StringBuilder();
                        for (DhApiTerrainDataPoint point : points) {
                            sb.append(' ').append(point.bottomYBlockPos + section.minY()).append("..")
                                .append(point.topYBlockPos + section.minY()).append('=')
                                .append(point.blockStateWrapper == null ? "?" : point.blockStateWrapper.getSerialString().replace("minecraft:", ""))
                                .append('/').append(point.skyLightLevel);
                        }
                        BetterCubicChunks.LOGGER.info(
                            "DH source trace: detail {} section Y {}..{} column {},{} (stride {}): "
                                + "ground {} water {} gaps {} gap sky {}:{}",
                            section.detail(), section.minY(), section.maxY(), bx, bz, stride,
                            grid.ground()[i], grid.water()[i],
                            java.util.Arrays.toString(grid.gaps()[i]),
                            java.util.Arrays.toString(grid.gapSky()[i]), sb);
                    }
                }
                pooled.setApiDataPointColumn(x, z, step, points);
            }
        }
    }

    private static final int @Nullable [] SOURCE_TRACE = sourceTraceOf(System.getProperty("bcc.dhSourceTrace"));

    /**
     * One column's LOD points from its sampled ground, water, biome, canopy, cover and body layers,
     * from {@code extendedTop} down to the section's bottom.
     */
    private List<DhApiTerrainDataPoint> sourceColumn(
        Section section, int blockX, int blockZ, int ground, int water, Holder<Biome> biome, @Nullable BlockState givenTop,
        @Nullable Boolean frozen,
        int canopy, @Nullable BlockState canopyBlock, int trunk, @Nullable BlockState trunkBlock, @Nullable BlockState cover,
        int skinGiven, int @Nullable [] gaps, BlockState @Nullable [] gapBlocks, int @Nullable [] gapSky,
        int @Nullable [] layerTops, BlockState @Nullable [] layerBlocks, int topTint,
        int @Nullable [] gapTints, int @Nullable [] layerTints, boolean @Nullable [] gapWater, boolean spans,
        @Nullable BlockState canopyCap, int extendedTop, int reopen
    ) {
        RunBuilder out = new RunBuilder(section.minY(), section.maxY(), extendedTop);
        // The sky cannot reopen below the shade height of the sampled ground.
        LightState light = LightState.open(15).shadeBelow(ground - CubicColumnState.GROUND_SHADE_MARGIN);
        int y = extendedTop;
        boolean wet = water > ground;
        // Deep water is drawn at most 16 blocks deep.
        if (wet) ground = Math.max(ground, water - DESCRIBED_WATER_DEPTH);
        int top = Math.min(ground, y);
        // cut: the ground is above the start of the walk, so no top block is drawn.
        boolean cut = ground > y;
        int floorSky;
        if (!cut && water > top) {
            int waterTop = Math.min(water, y);
            if (y > waterTop) light.emitOpen(out, air, biome, y - waterTop, reopen);
            int lit = light.open ? 15 : 0;
            int depth = waterTop - top;
            // An explicit frozen flag wins; otherwise water freezes where the biome is too cold to
            // rain at the water surface.
            boolean ice = frozen != null ? frozen : !biome.value().warmEnoughToRain(new BlockPos(blockX, waterTop - 1, blockZ));
            // Frozen water deeper than one block keeps water under a single ice block.
            if (ice && depth >= 2) {
                out.add(Blocks.ICE.defaultBlockState(), biome, lit, 0, 1);
                out.add(waterState, biome, light.open ? 14 : 0, 0, depth - 1);
            } else {
                out.add(ice ? Blocks.ICE.defaultBlockState() : waterState, biome, lit, 0, depth);
            }
            // The floor under open water is darkened by depth, and stays 0 under a roof.
            floorSky = light.open ? floorLightUnderWater(lit, depth) : 0;
        } else {
            // Height available for trunk and leaves above the ground in this section.
            int room = cut || canopyBlock == null || wet || ground >= section.maxY() ? 0
                : spans ? ground + trunk + canopy > section.minY() ? trunk + canopy : 0
                : ground > section.minY() ? Math.max(0, section.maxY() - ground) : 0;
            // Example: ground 70 in a section at 64..128 with trunk 5 and canopy 4 gives room 58,
            // so 5 trunk and 4 leaf blocks. With no leaves the trunk is dropped too.
            int under = Math.max(0, Math.min(trunk, room));
            int leaves = Math.max(0, Math.min(canopy, room - under));
            if (leaves == 0) under = 0;
            // A one-block plant only stands on uncovered, unfrozen ground inside the section.
            int plant = cover != null && leaves == 0 && !cut && ground > section.minY() && ground < section.maxY() && !(frozen != null ? frozen : biome.value().coldEnoughToSnow(new BlockPos(blockX, Math.min(ground, this.levelMax - 1), blockZ))) ? 1 : 0;
            // Snow caps only sit on canopies in snowy places.
            boolean capped = leaves > 0 && canopyCap != null && (!canopyCap.is(Blocks.SNOW) || (frozen != null ? frozen : biome.value().coldEnoughToSnow(new BlockPos(blockX, Math.min(ground, this.levelMax - 1), blockZ))));
            // A capped canopy reaching the section top keeps its cap inside the section and moves
            // the leaves above it into overCap.
            int overCap = -1;
            // Example: top 120, trunk 5 and leaves 6 in a section ending at 128 give overCap 3 and
            // 2 leaves: trunk 120..124, leaves 125..126, cap at 127, and three leaves above the
            // section.
            if (capped && top + under + leaves >= section.maxY()) {
                if (top + under < section.maxY() - 1) {
                    overCap = top + under + leaves - section.maxY();
                    leaves -= overCap + 1;
                } else capped = false;
            }
            int standing = under + leaves + plant + (overCap >= 0 ? overCap + 1 : capped ? 1 : 0);
            // When the walk starts below the cap's place, the cap is dropped.
            if (overCap < 0 && capped && y < top + standing) {
                capped = false;
                standing--;
            }
            if (y > top + standing) light.emitOpen(out, air, biome, y - top - standing, reopen);
            floorSky = light.open ? 15 : 0;
            // Leaves above the cap are clipped to the space between the walk's top and the section
            // top.
            if (overCap > 0) out.add(canopyBlock, biome, floorSky, 0, Math.min(overCap, Math.max(0, y - section.maxY())));
            if (capped) out.add(canopyCap, biome, floorSky, 0, 1);
            if (leaves > 0) {
                out.add(canopyBlock, biome, floorSky, 0, leaves);
                // Leaves shade what is beneath them; spanning canopies shade by at most 4.
                floorSky = Math.max(0, floorSky - (spans ? Math.min(leaves, 4) : leaves));
                if (under > 0) out.add(trunkBlock != null ? trunkBlock : air, biome, floorSky, 0, under);
            } else if (plant > 0) out.add(cover, biome, floorSky, 0, plant);
        }
        int bottom = section.minY();
        if (top > bottom) {
            BlockState topBlock;
            if (wet) {
                topBlock = givenTop != null ? givenTop : underwaterBlock(biome);
            } else if (frozen != null ? frozen : biome.value().coldEnoughToSnow(new BlockPos(blockX, Math.min(ground, this.levelMax - 1), blockZ))) {
                topBlock = Blocks.SNOW_BLOCK.defaultBlockState();
            } else {
                topBlock = givenTop != null ? givenTop : surfaceBlock(biome, blockX, blockZ, Blocks.GRASS_BLOCK.defaultBlockState());
            }
            // A dry surface less than a section height above the section top is shown as a wall.
            boolean wall = !wet && ground >= section.maxY() && ground - section.maxY() < section.maxY() - section.minY();
            // A skin given by the source applies only when the ground is within that many blocks
            // of the section bottom; the whole body is then painted with the top block.
            boolean skinned = skinGiven >= 0 && ground - section.minY() <= skinGiven;
            BlockState fill = wall || skinned ? topBlock : this.lodFill;
            boolean surfaceHere = !cut && !wet && ground <= section.maxY();
            // A wall face is fully lit, a surface inside the section gives its fill at least 1,
            // and a buried body gets 0.
            int fillSky = wall ? 15 : surfaceHere ? Math.max(1, floorSky) : 0;
            int fillTint = fill == topBlock && givenTop != null ? topTint : -1;
            if (cut) {
                describeBody(out, top, bottom, fill, fillTint, top, fill, fillTint, fillSky, biome, gaps, gapBlocks, gapSky, gapTints, gapWater, layerTops, layerBlocks, layerTints);
            } else {
                out.add(topBlock, givenTop != null ? topTint : -1, biome, floorSky, topBlock.getLightEmission(), 1);
                // The default skin is max(3, 2 * stride) blocks below the top block, limited by
                // the space left; stride 4 gives 8.
                int skin = wall ? 0 : Math.min(top - 1 - bottom, skinGiven >= 0 ? skinGiven : Math.max(3, 2 * section.stride()));
                describeBody(out, top - 1, bottom, topBlock, givenTop != null ? topTint : -1, top - 1 - skin, fill, fillTint, fillSky, biome, gaps, gapBlocks, gapSky, gapTints, gapWater, layerTops, layerBlocks, layerTints);
            }
        }
        return out.finish();
    }

    
    /**
     * Describes everything from {@code from} down to {@code bottom}: solid stretches separated by the
     * gap regions in {@code gaps}. {@code skinEnd} bounds the part painted with the skin block rather
     * than the interior fill.
     */
    private void describeBody(RunBuilder out, int from, int bottom, BlockState skinBlock, int skinTint,
                              int skinEnd, BlockState fill, int fillTint, int sky, Holder<Biome> biome,
                              int @Nullable [] gaps, BlockState @Nullable [] gapBlocks, int @Nullable [] gapSky,
                              int @Nullable [] gapTints, boolean @Nullable [] gapWater, int @Nullable [] layerTops,
                              BlockState @Nullable [] layerBlocks, int @Nullable [] layerTints) {
        int yy = from;
        BlockState under = null, below = null;
        int underTint = -1, belowTint = -1;
        int underSky = 15, belowSky = 15;
        boolean water = false;
        int k = 0; // next gap region, top-down
        // Example: from 60 to 0 with gaps {40, 30} gives skin and then fill for 40..59, air for
        // 30..39, and fill for 0..29.
        while (yy > bottom) {
            // Find the next gap region below yy; regions wholly above it only set the block under them.
            int gapTop = Integer.MIN_VALUE, gapBottom = Integer.MIN_VALUE;
            while (gaps != null && 2 * k + 1 < gaps.length) {
                int t = gaps[2 * k], b = gaps[2 * k + 1];
                BlockState gapBlock = gapBlocks != null && k < gapBlocks.length ? gapBlocks[k] : null;
                int gapTint = gapBlock != null && gapTints != null && k < gapTints.length ? gapTints[k] : -1;
                int gapSkyLight = gapSky != null && k < gapSky.length ? Math.max(0, Math.min(15, gapSky[k])) : 15;
                boolean gapIsWater = gapWater != null && k < gapWater.length && gapWater[k];
                k++;
                // A gap wholly above the walk only sets what lies under it: its floor block and
                // floor light.
                if (b >= yy) {
                    under = gapBlock != null ? gapBlock : fill;
                    underTint = gapBlock != null ? gapTint : fillTint;
                    underSky = gapIsWater ? floorLightUnderWater(gapSkyLight, t - b) : gapSkyLight;
                    continue;
                }
                gapTop = Math.min(t, yy);
                gapBottom = Math.max(b, bottom);
                below = gapBlock;
                belowTint = gapTint;
                belowSky = gapSkyLight;
                water = gapIsWater;
                break;
            }
            // gapTop > gapBottom means a gap cuts into the range that is left.
            boolean gapHere = gapTop > gapBottom;
            int segEnd = gapHere ? gapTop : bottom;
            if (under != null) {
                // Below a gap: the block and light the gap left for its floor.
                if (yy > segEnd) {
                    solidRun(out, yy, segEnd, under, underTint, biome, underSky, layerTops, layerBlocks, layerTints);
                }
            } else {
                // Skin down to skinEnd, fill below it.
                int s = Math.max(segEnd, skinEnd);
                if (yy > s) {
                    solidRun(out, yy, s, skinBlock, skinTint, biome, sky, layerTops, layerBlocks, layerTints);
                }
                if (s > segEnd) {
                    solidRun(out, s, segEnd, fill, fillTint, biome, sky, layerTops, layerBlocks, layerTints);
                }
            }
            yy = segEnd;
            if (!gapHere) {
                return;
            }
            // The gap itself, as air or water.
            out.add(water ? waterState : air, biome, belowSky, 0, gapTop - gapBottom);
            yy = gapBottom;
            // Under the gap, its floor block takes over, or the fill when the gap names none; a
            // water gap darkens its floor by depth.
            under = below != null ? below : fill;
            underTint = below != null ? belowTint : fillTint;
            underSky = water ? floorLightUnderWater(belowSky, gapTop - gapBottom) : belowSky;
        }
    }
    
    /** Adds {@code [to, from)} of a solid block, split by the given {@code layers}. */
    private void solidRun(RunBuilder out, int from, int to, BlockState block, int blockTint,
                          Holder<Biome> biome, int sky, int @Nullable [] layerTops,
                          BlockState @Nullable [] layerBlocks, int @Nullable [] layerTints) {
        if (layerTops == null || layerBlocks == null || layerTops.length == 0) {
            if (from > to) {
                out.add(block, blockTint, biome, sky, 0, from - to);
            }
            return;
        }
        int yy = from;
        // Example: layerTops {50, 30} from 60 down to 0: 51..59 get the given block, 31..50 layer
        // 0, and 0..30 layer 1.
        while (yy > to) {
            // Layer k covers down to layerTops[k + 1] (exclusive); the last layer reaches to.
            int y = yy - 1, segBottom;
            BlockState b;
            int tint;
            if (y > layerTops[0]) {
                // Above the first layer: the given block.
                b = block;
                tint = blockTint;
                segBottom = Math.max(to, layerTops[0] + 1);
            } else {
                int k = 0;
                while (k + 1 < layerTops.length && layerTops[k + 1] >= y) {
                    k++;
                }
                BlockState lb = k < layerBlocks.length ? layerBlocks[k] : null;
                b = lb != null ? lb : block;
                tint = lb != null ? (layerTints != null && k < layerTints.length ? layerTints[k] : -1) : blockTint;
                segBottom = k + 1 < layerTops.length ? Math.max(to, layerTops[k + 1] + 1) : to;
            }
            if (segBottom >= yy) {
                segBottom = yy - 1; // always make progress
            }
            out.add(b, tint, biome, sky, 0, yy - segBottom);
            yy = segBottom;
        }
    }
    
    /** Rough pass over all of a section's columns. */
    private void roughSection(Section section, IDhApiFullDataSource pooled) {
        roughColumns(section, pooled, 0, section.width(), 0, section.width());
    }
    
    /// Rough pass over a sub-rectangle of a section's columns, writing only those cells into
    /// {@code pooled}.
    private void roughColumns(Section section, IDhApiFullDataSource pooled, int x0, int x1, int z0, int z1) {
        int width = section.width();
        int stride = section.stride();
        int reopen = skyReopenGap();
        x1 = Math.min(x1, width);
        z1 = Math.min(z1, width);
        // The walk reaches up to reopen blocks above the section, capped at the level top.
        int extendedTop = Math.max(section.maxY(), Math.min(levelMax, section.maxY() + reopen));
        int[] heights = null;
        // The surface grid is only needed when the walk overlaps the terrain band.
        boolean terrain = terrainMin < terrainMax
                && section.minY() < terrainMax && extendedTop > terrainMin;
        if (terrain) {
            heights = surfaceGrid(section);
        }
        // Caverns below the band and the sky layer need density probes.
        boolean probeCaverns = finalDensity != null && section.minY() < terrainMin;
        boolean probeSky = finalDensity != null
                && skyMin < skyMax && section.minY() < skyMax && extendedTop > skyMin;
        // Batched density runs only at the two finest detail levels.
        boolean grid = densityRuns != null && section.detail() <= GRID_MAX_DETAIL;
        boolean buried = grid && buriedSection(section, heights);
        boolean everyColumn = false;
        int[][] runs;
        if (grid && (probeCaverns || probeSky || buried)) {
            runs = gridRuns(section, extendedTop, probeCaverns, probeSky, buried);
            everyColumn = true;
        } else {
            // One probe per 2x2 block of columns, shared by all four.
            runs = new int[width * width][];
            if (probeCaverns || probeSky) {
                // x0 & ~1 aligns to the 2 x 2 group (x0 3 starts at 2), and each group's probe is
                // stored at its even corner.
                for (int x = x0 & ~1; x < x1; x += 2) {
                    for (int z = z0 & ~1; z < z1; z += 2) {
                        int blockX = section.minBlockX() + x * stride;
                        int blockZ = section.minBlockZ() + z * stride;
                        runs[x + width * z] = outsideRuns(blockX, blockZ, section, extendedTop, probeCaverns, probeSky);
                    }
                }
            }
        }
        for (int x = x0; x < x1; x++) {
            for (int z = z0; z < z1; z++) {
                int i = x + width * z;
                // Batched runs exist per column; otherwise a column reads its group's even corner.
                int[] columnRuns = everyColumn ? runs[i] : runs[(x & ~1) + width * (z & ~1)];
                int surface = heights == null ? Integer.MIN_VALUE : heights[i];
                pooled.setApiDataPointColumn(x, z, EDhApiWorldGenerationStep.SURFACE,
                        roughColumn(section, section.minBlockX() + x * stride, section.minBlockZ() + z * stride,
                                surface, columnRuns, extendedTop, reopen, buried));
            }
        }
    }
    
    /**
     * Whether the whole section lies at least 64 blocks below the lowest known surface height of its
     * columns, inside the terrain range.
     */
    private boolean buriedSection(Section section, int @Nullable [] heights) {
        if (heights == null || section.maxY() > terrainMax) {
            return false;
        }
        int lowest = Integer.MAX_VALUE;
        for (int height : heights) {
            // One unknown height makes the section not buried.
            if (height == Integer.MIN_VALUE) {
                return false;
            }
            lowest = Math.min(lowest, height);
        }
        // Example: a lowest surface of 70 buries sections ending at 6 or below.
        return section.maxY() <= lowest - 64;
    }
    
    /**
     * Solid runs for every column of the section's grid from {@link #densityRuns}: the whole section
     * when buried, otherwise the cavern range below the terrain and the sky range above it, merged
     * per column.
     */
    private int[][] gridRuns(Section section, int extendedTop, boolean caverns, boolean sky, boolean buried) {
        int width = section.width();
        int stride = section.stride();
        int minX = section.minBlockX();
        int minZ = section.minBlockZ();
        if (buried) {
            // Buried: one batch over the whole section, clamped to the level.
            return densityRuns.runs(minX, minZ, width, stride,
                    Math.max(levelMin, section.minY()), Math.min(levelMax, section.maxY()));
        }
        int[][] below = null;
        if (caverns) {
            int from = Math.max(levelMin, section.minY());
            int to = Math.min(terrainMin, extendedTop);
            if (from < to) {
                below = densityRuns.runs(minX, minZ, width, stride, from, to);
            }
        }
        int[][] above = null;
        if (sky) {
            int from = Math.max(skyMin, section.minY());
            int to = Math.min(skyMax, extendedTop);
            if (from < to) {
                above = densityRuns.runs(minX, minZ, width, stride, from, to);
            }
        }
        // Lower range first, so each merged column stays in bottom-up order.
        if (below == null) {
            return above != null ? above : new int[width * width][];
        }
        if (above == null) {
            return below;
        }
        int[][] out = new int[width * width][];
        for (int i = 0; i < out.length; i++) {
            if (below[i] == null) {
                out[i] = above[i];
            } else if (above[i] == null) {
                out[i] = below[i];
            } else {
                // Cavern runs come first, then the sky runs, keeping the bottom-up order.
                int[] both = java.util.Arrays.copyOf(below[i], below[i].length + above[i].length);
                System.arraycopy(above[i], 0, both, below[i].length, above[i].length);
                out[i] = both;
            }
        }
        return out;
    }
    
    /**
     * The per-column surface for a section, computed as a grid: every other column in each axis is
     * sampled, the rest interpolated. Results are cached in {@link #surfaceGrids}.
     */
    private int[] surfaceGrid(Section section) {
        SurfaceKey key = new SurfaceKey(section.detail(), section.lodX(), section.lodZ());
        synchronized (surfaceGrids) {
            int[] cached = surfaceGrids.get(key);
            if (cached != null) {
                return cached;
            }
        }
        int width = section.width();
        int stride = section.stride();
        int[] heights = new int[width * width];
        Arrays.fill(heights, Integer.MIN_VALUE);
        // Each sample is hinted with the preliminary surface found by its neighbour.
        int[] prelimOfRow = new int[width];
        Arrays.fill(prelimOfRow, Integer.MIN_VALUE);
        int step = 2;
        for (int x = 0; x < width; x += step) {
            // previous starts with the previous sampled row's result at z 0, then follows the
            // current row.
            int previous = prelimOfRow[0];
            for (int z = 0; z < width; z += step) {
                // The hint is the last surface found along z, or else the one at the same z in the
                // previous sampled x.
                int hint = previous != Integer.MIN_VALUE ? previous : prelimOfRow[z];
                int[] prelim = {Integer.MIN_VALUE};
                heights[x + width * z] = surfaceAt(section.minBlockX() + x * stride,
                        section.minBlockZ() + z * stride, section.detail(), hint, prelim);
                prelimOfRow[z] = prelim[0];
                previous = prelim[0];
            }
        }
        // Fill the skipped columns from the sampled ones.
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < width; z++) {
                int i = x + width * z;
                if ((x & 1) != 0 || (z & 1) != 0) {
                    // Odd positions on either axis are interpolated from the even samples.
                    heights[i] = interpolate(heights, width, x, z);
                }
            }
        }
        synchronized (surfaceGrids) {
            surfaceGrids.put(key, heights);
        }
        return heights;
    }
    
    private List<DhApiTerrainDataPoint> roughColumn(Section section, int blockX, int blockZ, int surface,
                                                    int @Nullable [] runs, int extendedTop, int reopen, boolean buried) {
        IntArrayList bottoms = new IntArrayList();
        IntArrayList tops = new IntArrayList();
        int terrainIndex = -1;
        int r = 0;
        if (buried) {
            // Buried: the density runs describe the whole column.
            if (runs != null) {
                for (; r < runs.length; r += 2) {
                    bottoms.add(runs[r]);
                    tops.add(runs[r + 1]);
                }
            }
        } else {
            // Runs wholly below the terrain range.
            if (runs != null) {
                // Runs are bottom-up pairs; those ending at or below terrainMin come before the
                // terrain stretch.
                for (; r < runs.length && runs[r + 1] <= terrainMin; r += 2) {
                    bottoms.add(runs[r]);
                    tops.add(runs[r + 1]);
                }
            }
            // The terrain stretch from terrainMin up to the surface.
            int rockTop = Integer.MIN_VALUE;
            if (terrainMin < terrainMax && surface != Integer.MIN_VALUE && surface > terrainMin) {
                rockTop = Math.min(surface, terrainMax);
                terrainIndex = bottoms.size();
                bottoms.add(terrainMin);
                tops.add(rockTop);
            }
            // Remaining runs, clipped to start above the terrain stretch.
            if (runs != null) {
                // Later runs are clipped to start above the terrain stretch, or above terrainMin
                // when there is none; empty results are dropped.
                int floor = terrainIndex >= 0 ? rockTop : terrainMin;
                for (; r < runs.length; r += 2) {
                    int bottom = Math.max(runs[r], floor);
                    int top = runs[r + 1];
                    if (bottom < top) {
                        bottoms.add(bottom);
                        tops.add(top);
                    }
                }
            }
        }
        // Buried columns start at the section top; others start at extendedTop, so the light above
        // the section is walked.
        RunBuilder out = new RunBuilder(section.minY(), section.maxY(), buried ? section.maxY() : extendedTop);
        int shadeY = groundShadeY(surface);
        // Buried columns, and those whose walk starts below the shade height, begin under a roof
        // with gap 0.
        LightState light = (buried || (extendedTop - 1 < shadeY) ? LightState.roofed(0) : LightState.open(15))
                .shadeBelow(shadeY);
        OpenBiome open = new OpenBiome(blockX, blockZ, section);
        int y = buried ? section.maxY() : extendedTop;
        // Walk the stretches top-down.
        for (int s = bottoms.size() - 1; s >= 0 && y > section.minY(); s--) {
            int stretchTop = tops.getInt(s);
            int bottom = bottoms.getInt(s);
            int top = Math.min(stretchTop, y);
            if (top <= bottom) {
                continue;
            }
            // cut: the stretch reaches above the walk's start, or its top equals it; no top block
            // is drawn then.
            boolean cut = stretchTop > y || top == y;
            boolean visible = bottom < section.maxY() && top > section.minY();
            // Stretches overlapping the section take a biome: buried ones share the column's open
            // biome, and others look it up at their top within the section.
            Holder<Biome> biome = !visible
                    ? defaultBiome
                    : buried
                    ? open.get(bottom, top)
                    : biomeAt(blockX, clampY(Math.min(section.maxY(), top) - 1), blockZ);
            if (visible) {
                open.offer(biome);
            }
            int floorSky;
            if (s == terrainIndex && !cut && top < seaLevel && y > top) {
                // Terrain below sea level: air down to the sea level, then water (or ice) to the surface.
                int waterTop = Math.min(seaLevel, y);
                if (y > waterTop) {
                    light.emitOpen(out, air, open.get(waterTop, y), y - waterTop, reopen);
                }
                Holder<Biome> waterBiome = open.get(top, waterTop);
                int lit = light.open ? 15 : 0;
                int depth = waterTop - top;
                boolean ice = waterBiome != defaultBiome && freezes(waterBiome, blockX, blockZ);
                if (ice && depth >= 2) {
                    // One block of ice over the water.
                    out.add(Blocks.ICE.defaultBlockState(), waterBiome, lit, 0, 1);
                    out.add(waterState, waterBiome, light.open ? 14 : 0, 0, depth - 1);
                } else {
                    out.add(ice ? Blocks.ICE.defaultBlockState() : waterState, waterBiome, lit, 0, depth);
                }
                // Unlike sourceColumn, this floor loses one level per block of water, down to 0.
                floorSky = Math.max(0, lit - depth);
            } else {
                if (y > top) {
                    light.emitOpen(out, air, open.get(top, y), y - top, reopen);
                }
                floorSky = light.open ? 15 : 0;
            }
            if (cut) {
                // The stretch continues above the walk: no top block.
                out.add(lodFill, biome, 0, 0, top - bottom);
            } else {
                BlockState topBlock = visible && !buried
                        ? stretchTopBlock(s == terrainIndex, biome, blockX, blockZ, top) : lodFill;
                out.add(topBlock, biome, floorSky, topBlock.getLightEmission(), 1);
                if (top - 1 > bottom) {
                    out.add(lodFill, biome, 0, 0, top - 1 - bottom);
                }
            }
            // Everything below a stretch is covered.
            light.open = false;
            light.gap = 0;
            y = bottom;
        }
        if (y > section.minY()) {
            light.emitOpen(out, air, open.get(section.minY(), y), y - section.minY(), reopen);
        }
        return out.finish();
    }
    
    /** The biome for open runs in a column: the first visible stretch's, or looked up on demand. */
    private final class OpenBiome {
        private final int blockX;
        private final int blockZ;
        private final Section section;
        @Nullable
        private Holder<Biome> biome;
    
        OpenBiome(int blockX, int blockZ, Section section) {
            this.blockX = blockX;
            this.blockZ = blockZ;
            this.section = section;
        }
    
        void offer(Holder<Biome> visibleBiome) {
            if (biome == null) {
                biome = visibleBiome;
            }
        }
    
        /**
         * Stretches outside the section use the default biome; the first lookup is cached for the
         * column's later runs.
         */
        Holder<Biome> get(int bottom, int top) {
            if (top <= section.minY() || bottom >= section.maxY()) {
                return defaultBiome;
            }
            if (biome == null) {
                biome = biomeAt(blockX, clampY(Math.min(section.maxY(), top) - 1), blockZ);
            }
            return biome;
        }
    }
    
    private boolean freezes(Holder<Biome> biome, int blockX, int blockZ) {
        // Tested at the block just below sea level.
        return !biome.value().warmEnoughToRain(new BlockPos(blockX, seaLevel - 1, blockZ));
    }
    
    /** The block on top of a stretch the column paints in full. */
    private BlockState stretchTopBlock(boolean terrainStretch, Holder<Biome> biome, int blockX, int blockZ, int top) {
        // Terrain below sea level shows its floor block; any other top turns to snow where the
        // biome is cold enough at that Y.
        if (terrainStretch && top < seaLevel) {
            return underwaterBlock(biome);
        }
        BlockState block = surfaceBlock(biome, blockX, blockZ,
                terrainStretch ? Blocks.GRASS_BLOCK.defaultBlockState() : lodFill);
        return biome.value().coldEnoughToSnow(new BlockPos(blockX, top, blockZ))
                ? Blocks.SNOW_BLOCK.defaultBlockState() : block;
    }
    
    /**
     * Solid runs of one column in the cavern range below the terrain and in the sky range above it,
     * or {@code null} when there are none.
     */
    private int @Nullable [] outsideRuns(int blockX, int blockZ, Section section, int extendedTop, boolean caverns, boolean sky) {
        IntArrayList runs = new IntArrayList();
        if (caverns) {
            int from = Math.max(levelMin, section.minY());
            int to = Math.min(terrainMin, extendedTop);
            if (from < to) {
                solidRuns(blockX, blockZ, from, to, section.detail(), runs);
            }
        }
        if (sky) {
            int from = Math.max(skyMin, section.minY());
            int to = Math.min(skyMax, extendedTop);
            if (from < to) {
                solidRuns(blockX, blockZ, from, to, section.detail(), runs);
            }
        }
        // Null when no probed range held a solid run.
        return runs.isEmpty() ? null : runs.toIntArray();
    }
    
    /** Appends the solid runs of one column in {@code [from, toExclusive)} as (bottom, top) pairs. */
    private void solidRuns(int blockX, int blockZ, int from, int toExclusive, byte detailLevel, IntArrayList runs) {
        // Coarse sampling step and binary-search precision, both by detail level.
        int step = detailLevel >= ROUGH_FAR_DETAIL ? 64 : ROUGH_RUN_STEP;
        // Example: detail 0 from 0 to 100 samples 0, 32, 64, 96 and 99. A change between 32 and 64
        // is narrowed to within 4 blocks, and the boundary is taken at the upper end.
        int refine = detailLevel <= 1 ? 4 : detailLevel < ROUGH_FAR_DETAIL ? 8 : step;
        boolean prevSolid = isSolid(blockX, from, blockZ);
        int prevY = from;
        int runBottom = prevSolid ? from : Integer.MIN_VALUE;
        for (int y = from + step; ; y += step) {
            int sampleY = Math.min(y, toExclusive - 1);
            if (sampleY > prevY) {
                boolean solid = isSolid(blockX, sampleY, blockZ);
                if (solid != prevSolid) {
                    // Binary search the transition between prevY (prevSolid) and sampleY.
                    int lo = prevY;
                    int hi = sampleY;
                    while (hi - lo > refine) {
                        int mid = (lo + hi) >> 1;
                        if (isSolid(blockX, mid, blockZ) == prevSolid) {
                            lo = mid;
                        } else {
                            hi = mid;
                        }
                    }
                    if (solid) {
                        runBottom = hi;
                    } else {
                        // A solid-to-air change closes the open run at the first air sample.
                        runs.add(runBottom);
                        runs.add(hi);
                        runBottom = Integer.MIN_VALUE;
                    }
                    prevSolid = solid;
                }
                prevY = sampleY;
            }
            if (sampleY >= toExclusive - 1) {
                break;
            }
        }
        // A run still open at the end is closed at toExclusive.
        if (prevSolid) {
            runs.add(runBottom);
            runs.add(toExclusive);
        }
    }
    
    /**
     * Reads the topmost solid ground block of sampled columns in the generated window and votes it
     * as the surface block of its biome, when the column was open above it.
     */
    private void learnSurfaceBlocks(ProtoChunk column, CubeGenWindow window, int @Nullable [] prelim, int step) {
        LevelChunkSection[] sections = ((ICubicColumn) column).bcc$rawSections();
        int top = (window.maxSectionY() + 1) << 4;
        int bottom = window.minSectionY() << 4;
        int reopen = skyReopenGap();
        for (int x = 0; x < 16; x += step) {
            for (int z = 0; z < 16; z += step) {
                // sawOpen: an air or fluid cell lay above; underWater: the nearest open cell above
                // held fluid.
                boolean sawOpen = false;
                boolean underWater = false;
                gnd: for (int y = top - 1; y >= bottom; y--) {
                    LevelChunkSection section = sections[column.getSectionIndex(y)];
                    if (section.hasOnlyAir()) {
                        // Skip the rest of an empty section.
                        sawOpen = true;
                        underWater = false;
                        y &= ~15;
                        continue;
                    }
                    BlockState state = section.getBlockState(x, y & 15, z);
                    if (state.isAir() || !state.getFluidState().isEmpty()) {
                        sawOpen = true;
                        underWater = !state.getFluidState().isEmpty();
                        continue;
                    }
                    // Non-occluding blocks, logs and leaves are skipped, so the ground under trees
                    // is the one voted.
                    if (!state.canOcclude() || state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES)) {
                        continue; // not ground
                    }
                    if (!sawOpen) {
                        break; // covered from the top of the window: nothing to learn
                    }
                    Holder<Biome> biome = section.getNoiseBiome(x >> 2, (y & 15) >> 2, z >> 2);
                    if (isSettled(biome, underWater)) {
                        break gnd;
                    }
                    int blockX = column.getPos().getMinBlockX() + x;
                    int blockZ = column.getPos().getMinBlockZ() + z;
                    // A vote is cast only when no roof is found above the window top.
                    if (probeRoofGap(blockX, blockZ, top, top, reopen, prelim) < 0) {
                        voteSurfaceBlock(biome, state, underWater);
                    }
                    break;
                }
            }
        }
    }

    /** Enough samples decide a biomes block for good, which stops further voting */
    private static final int SETTLE_VOTES = 48;
    /**
     * Marker key in a tally: any count for it closes the tally. It never stands for a real vote.
     */
    private static final BlockState SETTLED = Blocks.STRUCTURE_VOID.defaultBlockState();

    /** Whether voting for a biome has ended */
    private boolean isSettled(Holder<Biome> biome, boolean underWater) {
        synchronized (surfaceVotes) {
            Object2IntOpenHashMap<BlockState> votes = (underWater ? floorVotes : surfaceVotes).get(biome);
            // getInt gives 0 for an absent key.
            return votes != null && votes.getInt(SETTLED) > 0;
        }
    }

    private void voteSurfaceBlock(Holder<Biome> biome, BlockState state, boolean underWater) {
        synchronized (surfaceVotes) {
            Object2IntOpenHashMap<BlockState> votes =
                (underWater ? floorVotes : surfaceVotes).computeIfAbsent(biome, b -> new Object2IntOpenHashMap<>());
            if (votes.getInt(SETTLED) > 0) {
                return; // The biomes block has been decided, nothing left to vote for
            }
            votes.addTo(state, 1);

            // Plurality over all votes so far; the leader is published after every vote, not only
            // once settled.
            BlockState best = state;
            int bestVotes = 0;
            int total = 0;
            for (Object2IntMap.Entry<BlockState> entry : votes.object2IntEntrySet()) {
                total += entry.getIntValue();
                if (entry.getIntValue() > bestVotes) {
                    best = entry.getKey();
                    bestVotes = entry.getIntValue();
                }
            }
            if (underWater) {
                this.floorBlockByBiome.put(biome, best);
            } else {
                this.surfaceBlockByBiome.put(biome, best);
                this.guessedSurfaceBlocks.remove(biome);
            }

            // Example: after 48 votes with 30 for grass, grass stays the biome's block and later
            // samples change nothing.
            if (total >= SETTLE_VOTES) {
                votes.put(SETTLED, 1); // Decided once, later samples stop moving the block
                if (BccConfig.get().debugLogging()) {
                    BetterCubicChunks.LOGGER.info("DH LOD {} of {}: {} ({} of {} samples)",
                        underWater ? "floor" : "surface",
                        biome.unwrapKey().map(k -> k.location().toString()).orElse("?"),
                        best, bestVotes, total);
                }
            }
        }
    }

    private BlockState underwaterBlock(Holder<Biome> biome) {
        BlockState known = this.floorBlockByBiome.get(biome);
        // Only sand, gravel or clay are accepted as floors; anything else gives gravel.
        return known != null
            && (known.is(Blocks.SAND) || known.is(Blocks.GRAVEL) || known.is(Blocks.CLAY))
            ? known : Blocks.GRAVEL.defaultBlockState();
    }

    private BlockState surfaceBlock(Holder<Biome> biome, int blockX, int blockZ, BlockState fallback) {
        BlockState known = this.surfaceBlockByBiome.get(biome);
        if (known != null) {
            return known;
        }
        // Not known yet, learn it from the chunk at this position
        this.learnFromChunk(SectionPos.blockToSectionCoord(blockX), SectionPos.blockToSectionCoord(blockZ));
        known = this.surfaceBlockByBiome.get(biome);
        if (known == null) {
            known = fallback;
            // The fallback is stored so the chunk is not generated again for this biome; a later
            // vote replaces it.
            this.guessedSurfaceBlocks.add(biome); // Replaced once a vote comes in for this biome
            this.surfaceBlockByBiome.put(biome, known);
        }
        return known;
    }

    /** Generates the terrain of this column around its surface to learn which blocks its surfaces use */
    private void learnFromChunk(int chunkX, int chunkZ) {
        try {
            ProtoChunk column = new ProtoChunk(
                new ChunkPos(chunkX, chunkZ), UpgradeData.EMPTY, this.level, this.biomes, null);
            int[] prelim = this.prelimRange(column);
            if (prelim == null) {
                return;
            }
            // Example: prelim {62, 90} and terrainMin -64 give cubes 2 (from Y 46) to 6 (from Y
            // 106), never more than 8 cubes above the first.
            int minCube = Math.max(this.terrainMin, prelim[0] - 16) >> 4;
            int maxCube = Math.min(minCube + 8, Math.min(this.terrainMax - 1, prelim[1] + 16) >> 4);
            CubeGenWindow window = new CubeGenWindow(minCube, maxCube).clampTo(this.level);

            this.runStage(column, CubeGenerator.Stage.NOISE, window);
            this.runStage(column, CubeGenerator.Stage.TERRAIN, window);
            // Samples every second block.
            this.learnSurfaceBlocks(column, window, prelim, 2);
        } catch (Exception e) {
            BetterCubicChunks.LOGGER.debug("Learning surface blocks at chunk [{}, {}] failed", chunkX, chunkZ, e);
        }
    }

    private Holder<Biome> biomeAt(int blockX, int blockY, int blockZ) {
        // Without a random state the level's own uncached biome lookup answers.
        if (this.randomState == null) {
            return this.level.getUncachedNoiseBiome(
                QuartPos.fromBlock(blockX), QuartPos.fromBlock(blockY), QuartPos.fromBlock(blockZ));
        }
        return this.generator.generator().getBiomeSource().getNoiseBiome(
            QuartPos.fromBlock(blockX), QuartPos.fromBlock(blockY), QuartPos.fromBlock(blockZ),
            ColumnClimate.sampler(this.randomState));
    }

    private int clampY(int y) {
        return Math.max(this.levelMin, Math.min(this.levelMax - 1, y));
    }

    /**
     * The surface height of the column at the given detail, or {@link Integer#MIN_VALUE} when no
     * preliminary surface is found. The preliminary surface height is stored in {@code prelimOut[0]}.
     */
    private int surfaceAt(int blockX, int blockZ, byte detailLevel, int prelimHint, int[] prelimOut) {
        int min = this.terrainMin, max = this.terrainMax;
        int prelim = this.preliminarySurface(blockX, blockZ, min, max, prelimHint);
        prelimOut[0] = prelim;
        if (prelim == Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        // No refinement at the band top, at ROUGH_FAR_DETAIL or coarser, or without a density
        // field.
        if (prelim >= max || detailLevel >= ROUGH_FAR_DETAIL || this.finalDensity == null) {
            return prelim;
        }
        // Example: detail 2 with cellHeight 8 gives step 8 and a coarse walk of 32.
        final int step = Math.max(this.cellHeight, 1 << detailLevel);
        final int top = Math.min(max - 1, prelim + JAGGED_UP);
        final int bottom = Math.max(min, prelim - JAGGED_DOWN);

        // Coarse top-down walk in big strides
        final int coarse = Math.max(step, ROUGH_COARSE_STEP);
        int solid = Integer.MIN_VALUE;
        int prevAir = top + 1;
        for (int y = top; y >= bottom; y -= coarse) {
            if (this.isSolid(blockX, y, blockZ)) {
                solid = y;
                break;
            }
            prevAir = y;
        }
        if (solid == Integer.MIN_VALUE) {
            // No solid sample found: the bottom of the searched range is returned.
            return Math.max(min, bottom); // Column reads as all air at this coarse level
        }
        // Finer walk down from the last air sample; coarser details stop here,
        // the finest ones go on to the exact surface block
        for (int y = prevAir - step; y > solid; y -= step) {
            if (this.isSolid(blockX, y, blockZ)) {
                solid = y;
                break;
            }
            prevAir = y;
        }
        // Details 2 and 3 stop at the finer step: the surface is one block above the solid sample.
        if (detailLevel >= 2) {
            return solid + 1;
        }
        // Binary search between the solid sample and the air sample above it
        int lo = solid, hi = prevAir;
        while (hi - lo > 1) {
            int mid = (lo + hi) >> 1;
            if (this.isSolid(blockX, mid, blockZ)) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return lo + 1;
    }

    private boolean isSolid(int x, int y, int z) {
        // Density above zero is solid; every caller checks finalDensity for null first.
        return this.finalDensity.compute(new DensityFunction.SinglePointContext(x, y, z)) > 0.0;
    }

    private int preliminarySurface(int blockX, int blockZ, int min, int max, int hint) {
        return this.surfaceSearch == null
            ? Integer.MIN_VALUE : this.surfaceSearch.find(blockX, blockZ, min, max, hint);
    }

    /** Bilinear interpolation of a 2-block-spaced height grid; with any corner missing, the first corner is used */
    private static int interpolate(int[] heights, int width, int x, int z) {
        int x0 = x & ~1, z0 = z & ~1;
        // Example: width 32 caps the far corner at 30. x 5 blends columns 4 and 6 half and half,
        // so heights 60 and 64 give 62, while x 31 has x1 = x0 and uses column 30 alone.
        int x1 = Math.min(x0 + 2, (width - 1) & ~1);
        int z1 = Math.min(z0 + 2, (width - 1) & ~1);
        int h00 = heights[x0 + width * z0];
        int h10 = heights[x1 + width * z0];
        int h01 = heights[x0 + width * z1];
        int h11 = heights[x1 + width * z1];
        if (h00 == Integer.MIN_VALUE || h10 == Integer.MIN_VALUE
            || h01 == Integer.MIN_VALUE || h11 == Integer.MIN_VALUE) {
            return h00; // Can't blend across a missing corner
        }
        double fx = x1 == x0 ? 0.0 : (double) (x - x0) / (x1 - x0);
        double fz = z1 == z0 ? 0.0 : (double) (z - z0) / (z1 - z0);
        double top = h00 + (h10 - h00) * fx;
        double bottom = h01 + (h11 - h01) * fx;
        return (int) Math.round(top + (bottom - top) * fz);
    }

    private DhApiTerrainDataPoint point(BlockState state, Holder<Biome> biome,
                                         int sky, int blockLight, int bottom, int top) {
        // Every point is created at detail 0, with bottom and top relative to the section bottom.
        return DhApiTerrainDataPoint.create(
            (byte) 0, blockLight, sky, bottom, top, this.blockWrapper(state), this.biomeWrapper(biome));
    }

    /**
     * A point whose block is drawn in the given colour; a negative tint draws the plain block.
     */
    private DhApiTerrainDataPoint point(BlockState state, int tint, Holder<Biome> biome,
                                         int sky, int blockLight, int bottom, int top) {
        return DhApiTerrainDataPoint.create(
            (byte) 0, blockLight, sky, bottom, top, this.blockWrapper(state, tint), this.biomeWrapper(biome));
    }

    private IDhApiBlockStateWrapper blockWrapper(BlockState state) {
        // Created once per state through the wrapper factory and reused.
        return this.blockWrappers.computeIfAbsent(state,
            s -> DhApi.Delayed.wrapperFactory.getBlockStateWrapper(new Object[]{s}, this.levelWrapper));
    }

    /**
     * A block together with the colour it is drawn in. Builds of Distant Horizons that cannot
     * tint blocks get the plain block instead.
     */
    private record TintedState(BlockState state, int tint) {}
    private final Map<TintedState, IDhApiBlockStateWrapper> tintedWrappers = new ConcurrentHashMap<>();
    private static volatile boolean tintsSupported = true;

    private IDhApiBlockStateWrapper blockWrapper(BlockState state, int tint) {
        // Negative tints, and builds without tint support, get the plain wrapper.
        if (tint < 0 || !tintsSupported) {
            return this.blockWrapper(state);
        }
        // Only the low 24 colour bits are kept in the key.
        return this.tintedWrappers.computeIfAbsent(new TintedState(state, tint & 0xFFFFFF), key -> {
            IDhApiBlockStateWrapper plain = this.blockWrapper(key.state());
            try {
                return DhApiCubic.tintBlockState(plain, key.tint());
            } catch (LinkageError e) {
                // The first LinkageError turns tints off for every generator, and the plain
                // wrapper is cached for that key.
                tintsSupported = false;
                BetterCubicChunks.LOGGER.info("This cubic build of Distant Horizons does "
                    + "not draw blocks in a given colour; mixed surfaces show as one of "
                    + "their blocks in the distance");
                return plain;
            }
        });
    }

    private IDhApiBiomeWrapper biomeWrapper(Holder<Biome> biome) {
        return this.biomeWrappers.computeIfAbsent(biome,
            b -> DhApi.Delayed.wrapperFactory.getBiomeWrapper(new Object[]{b}, this.levelWrapper));
    }

    /**
     * Request geometry: chunk origin, Y range with an exclusive top, LOD position, detail, and
     * data columns per side.
     */
    private record Section(int chunkMinX, int chunkMinZ, int minY, int maxY, int lodX, int lodZ, byte detail, int width) {
        int stride() {
            // Blocks per data column: 1 at detail 0, 4 at detail 2.
            return 1 << detail;
        }

        int minBlockX() {
            return chunkMinX << 4;
        }

        int minBlockZ() {
            return chunkMinZ << 4;
        }
    }
}
