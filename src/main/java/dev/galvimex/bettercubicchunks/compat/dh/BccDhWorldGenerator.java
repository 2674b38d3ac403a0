/*
 * Fills Distant Horizons LOD data sources for one server level, either by generating real chunk
 * columns through the CubeGenerator or by sampling a rough surface preview from the density
 * functions. generateLod picks the path. On the column path, generateColumn runs on the worker
 * pool for each chunk of the request: it runs noise generation around the preliminary surface and
 * grows that range while it still finds terrain. It then runs the terrain stage and probes slabs
 * below the terrain band and in the sky layer. After every column finishes, optional decoration
 * runs, and encodeInto turns each column into top-down runs of data points. On the rough path,
 * surface heights, solid runs outside the terrain band and biome surface blocks build each data
 * column. The learned surface block per biome is shared across requests and threads, and a miss
 * can itself generate a column to learn from.
 */
package dev.galvimex.bettercubicchunks.compat.dh;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiDistantGeneratorMode;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiGeneratorPlan;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGenerationStep;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGeneratorReturnType;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGenerator;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;
import com.seibel.distanthorizons.api.objects.data.IDhApiFullDataSource;
import com.seibel.distanthorizons.core.config.Config;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.chunk.CubicHeightAccessor;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;
import dev.galvimex.bettercubicchunks.config.BccConfig;
import dev.galvimex.bettercubicchunks.core.CubicStats;
import dev.galvimex.bettercubicchunks.server.CubeApplier;
import dev.galvimex.bettercubicchunks.server.gen.CubeGenResult;
import dev.galvimex.bettercubicchunks.server.gen.CubeGenWindow;
import dev.galvimex.bettercubicchunks.server.gen.CubeGenerator;
import dev.galvimex.bettercubicchunks.worldgen.ColumnClimate;
import dev.galvimex.bettercubicchunks.worldgen.GeneratorBands;
import dev.galvimex.bettercubicchunks.worldgen.PreliminarySurface;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;

import org.jetbrains.annotations.Nullable;

/**
 * Distant Horizons world generator: fills LOD data sources from the {@link CubeGenerator}.
 * Near detail levels are generated as real columns; coarser ones are a rough preview
 * sampled from the density functions.
 */
public final class BccDhWorldGenerator implements IDhApiWorldGenerator {

    /** Blocks generated around the preliminary surface. */
    private static final int LOD_MARGIN = 48;
    /** Step by which the generated range grows past its initial window. */
    private static final int LOD_GROW = 64;

    /** How far above the preliminary surface the rough surface search starts. */
    private static final int JAGGED_UP = 256;
    /** How far below the preliminary surface the rough surface search goes. */
    private static final int JAGGED_DOWN = 192;
    /** Coarsest detail level served, through the rough preview. */
    private static final byte LARGEST_ROUGH_DETAIL = 12;

    private final ServerLevel level;
    private final IDhApiLevelWrapper levelWrapper;
    /**
     * One CubeGenerator per instance, shared by every column task and by the rough path.
     */
    private final CubeGenerator generator;
    private final Registry<Biome> biomes;

    /** Below-surface LOD fill block: the noise settings' default block (stone otherwise). */
    private final BlockState lodFill;
    /** Sea-level fluid in the LOD: the noise settings' default fluid (water otherwise). */
    private final BlockState waterState;

    /** Data-source vertical range: the wrapper's {@code getMinHeight..getMaxHeight}. */
    private final int bandMin;
    /**
     * Exclusive upper bound: encoding starts at bandMax - 1, and RunBuilder counts down from
     * bandMax.
     */
    private final int bandMax;
    /** Top of the range below the generator band, clamped to the data-source band. */
    private final int subTerrainTop;
    /** Surface-search clamps: the generator band intersected with the data-source band. */
    private final int terrainMin;
    /**
     * Exclusive. Where terrainMin >= terrainMax, no part of the generator band lies inside the
     * data source, and both paths skip terrain.
     */
    private final int terrainMax;
    /** Sky layer inside the data-source band; {@code skyMin == skyMax} = none. */
    private final int skyMin;
    /**
     * Exclusive end of the sky layer.
     */
    private final int skyMax;
    /**
     * Decides whether a rough surface is under water and where its water stops.
     */
    private final int seaLevel;
    /** Density-grid cell height. */
    private final int cellHeight;

    /** Null on non-noise worlds: then the whole column range is generated directly. */
    @Nullable
    private final GeneratorBands.Band band;
    /** Noise random state; null on non-noise worlds. */
    @Nullable
    private final RandomState randomState;
    /** Density used for the preliminary surface search; null on non-noise worlds. */
    @Nullable
    private final DensityFunction initialDensity;
    /** The preliminary-surface search over {@link #initialDensity}. */
    @Nullable
    private final PreliminarySurface surfaceSearch;
    /** Final density, sampled for solidity; null on non-noise worlds. */
    @Nullable
    private final DensityFunction finalDensity;

    /**
     * Caches one DH wrapper per distinct block state. The concurrent map lets rough tasks and
     * encoders running at the same time share entries.
     */
    private final Map<BlockState, IDhApiBlockStateWrapper> blockWrappers = new ConcurrentHashMap<>();
    /**
     * Caches one DH wrapper per biome holder, in the same way as the block-state cache.
     */
    private final Map<Holder<Biome>, IDhApiBiomeWrapper> biomeWrappers = new ConcurrentHashMap<>();
    /** Top solid block per biome, learned from generated columns. */
    private final Map<Holder<Biome>, BlockState> surfaceBlockByBiome = new ConcurrentHashMap<>();
    /** Biomes whose entry in {@link #surfaceBlockByBiome} is only a fallback guess. */
    private final Set<Holder<Biome>> guessedSurfaceBlocks = ConcurrentHashMap.newKeySet();

    /** Height of one probed slab outside the terrain band. */
    private static final int SLAB = 64;
    /** Vertical probe step inside a slab. */
    private static final int SLAB_PROBE_STEP = 32;

    /**
     * Reads the generator settings once. It works out the vertical ranges used by both paths, so
     * every later read of these fields needs no locking.
     */
    public BccDhWorldGenerator(ServerLevel level, IDhApiLevelWrapper levelWrapper) {
        this.level = level;
        this.levelWrapper = levelWrapper;
        this.generator = new CubeGenerator(level);
        this.biomes = level.registryAccess().registryOrThrow(Registries.BIOME);

        // The data-source arrays span the wrapper's height bounds.
        this.bandMin = levelWrapper.getMinHeight();
        this.bandMax = levelWrapper.getMaxHeight();

        // Noise worlds supply the fill block, fluid, sea level, cell height, band and densities.
        // Any other generator falls back to stone, water, the level's sea level, 8-block cells and
        // no band, so the densities stay null.
        if (level.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator noise) {
            NoiseGeneratorSettings settings = noise.generatorSettings().value();
            this.lodFill = settings.defaultBlock();
            this.waterState = settings.defaultFluid();
            this.seaLevel = settings.seaLevel();
            this.cellHeight = settings.noiseSettings().getCellHeight();
            this.band = GeneratorBands.forSettings(noise.generatorSettings());
            this.randomState = level.getChunkSource().randomState();
            // Index 0 drives the preliminary surface search, and index 1 is the solidity test used
            // by isSolid.
            DensityFunction[] densities = ColumnClimate.surfaceDensities(randomState);
            this.initialDensity = densities[0];
            this.finalDensity = densities[1];
        } else {
            this.lodFill = Blocks.STONE.defaultBlockState();
            this.waterState = Blocks.WATER.defaultBlockState();
            this.seaLevel = level.getSeaLevel();
            this.cellHeight = 8;
            this.band = null;
            this.randomState = null;
            this.initialDensity = null;
            this.finalDensity = null;
        }
        // Null exactly when initialDensity is null. The rough path is only entered with a non-null
        // initial density, so preliminarySurface never meets a null search there.
        this.surfaceSearch = initialDensity == null ? null
                : new PreliminarySurface(initialDensity, cellHeight);

        // Each end of the generator band is clamped to the data-source band separately.
        // Without a band the whole data-source range counts as terrain.
        if (band != null) {
            // Example: band.minY = -64 with a data source of -128..320 gives subTerrainTop = -64
            // and terrainMin = -64. If band.minY were 400, subTerrainTop clamps to 320 and
            // terrainMin (400) exceeds terrainMax, so the terrain range is empty.
            this.subTerrainTop = Mth.clamp(band.minY(), bandMin, bandMax);
            this.terrainMin = Math.max(bandMin, band.minY());
            this.terrainMax = Math.min(bandMax, band.maxYExclusive());
            // With no sky layer, both ends collapse to bandMax, so every skyMin < skyMax check
            // fails.
            this.skyMin = band.hasSkyLayer() ? Math.max(bandMin, band.lodSkyMinY()) : bandMax;
            this.skyMax = band.hasSkyLayer() ? Math.min(bandMax, band.lodSkyMaxY()) : bandMax;
        } else {
            this.subTerrainTop = bandMin;
            this.terrainMin = bandMin;
            this.terrainMax = bandMax;
            this.skyMin = bandMax;
            this.skyMax = bandMax;
        }
    }

    /** The wrapper's data-source minimum: lowest pooled height Y. */
    public int bandMin() {
        // Inclusive lower bound of the data source.
        return bandMin;
    }

    /** The wrapper's data-source maximum: exclusive highest pooled height Y. */
    public int bandMax() {
        // Exclusive upper bound of the data source.
        return bandMax;
    }

    // region DH lifecycle / identity

    @Override
    public byte getSmallestDataDetailLevel() {
        // Detail 0 means one block per data column.
        return 0;
    }

    /**
     * Up to detail 12 is offered only when the plan generates surfaces and the density functions
     * exist. Otherwise only detail 0 is reported.
     */
    @Override
    public byte getLargestDataDetailLevel() {
        // Coarser levels are only served by the rough surface preview.
        return plan().surfaceGenEnabled && initialDensity != null
                ? LARGEST_ROUGH_DETAIL : getSmallestDataDetailLevel();
    }

    @Override
    public EDhApiWorldGeneratorReturnType getReturnType() {
        // The generator fills the pooled data sources DH hands in, rather than returning chunks.
        return EDhApiWorldGeneratorReturnType.API_DATA_SOURCES;
    }

    @Override
    public boolean runApiValidation() {
        return false;
    }

    @Override
    public void preGeneratorTaskStart() {
    }

    /**
     * Drops the cached wrappers and learned surface blocks. A later request repopulates them.
     */
    @Override
    public void close() {
        blockWrappers.clear();
        biomeWrappers.clear();
        surfaceBlockByBiome.clear();
    }

    /**
     * Read from DH's config on every call, so a plan change applies to the next request.
     */
    private static EDhApiGeneratorPlan plan() {
        return Config.Common.WorldGenerator.generatorPlan.get();
    }

    /**
     * Whether a LOD of this detail may be fully generated rather than roughly previewed from the
     * density functions: only detail 0 with chunk generation enabled, and on surface-generating
     * plans not in pre-existing-only mode.
     */
    private static boolean chunkGenAllowedFor(byte detailLevel, EDhApiDistantGeneratorMode mode) {
        // Example: a plan with both chunk and surface generation, detail 0 and PRE_EXISTING_ONLY
        // gives false, so the rough preview runs. A plan without surface generation gives true
        // even then, and generateChunksInto then returns the source untouched.
        EDhApiGeneratorPlan plan = plan();
        if (!plan.chunkGenEnabled || detailLevel > 0) return false;
        return !plan.surfaceGenEnabled || mode != EDhApiDistantGeneratorMode.PRE_EXISTING_ONLY;
    }

    // endregion

    // region Generation

    @Override
    public CompletableFuture<Void> generateLod(int chunkPosMinX, int chunkPosMinZ, int posX, int posZ,
                                               byte detailLevel, IDhApiFullDataSource pooledDataSource,
                                               EDhApiDistantGeneratorMode mode,
                                               ExecutorService worldGeneratorThreadPool,
                                               Consumer<IDhApiFullDataSource> resultConsumer) {
        // Where full generation is not allowed, a rough preview from the density functions is served.
        if (chunkGenAllowedFor(detailLevel, mode) || initialDensity == null) {
            // Also taken on worlds without an initial density, since the rough preview needs the
            // density functions. Any detail level is then handled by column generation with a
            // stride.
            return generateChunksInto(chunkPosMinX, chunkPosMinZ, detailLevel, pooledDataSource,
                    mode, worldGeneratorThreadPool, resultConsumer);
        }
        // The whole rough preview runs as a single task on DH's pool.
        return CompletableFuture.runAsync(() -> {
            long start = System.nanoTime();
            try {
                roughSurface(chunkPosMinX, chunkPosMinZ, detailLevel, pooledDataSource);
            } catch (Exception e) {
                // The error is logged and swallowed. The consumer below still receives the data
                // source, which may be partly filled.
                BetterCubicChunks.LOGGER.error("Distant Horizons rough surface generation at chunk [{}, {}] detail {} failed", chunkPosMinX, chunkPosMinZ, detailLevel, e);
            }
            long nanos = System.nanoTime() - start;
            // The time is recorded even when the preview failed.
            CubicStats.DH_ROUGH.record(nanos);
            if (BccConfig.get().debugLogging()) BetterCubicChunks.LOGGER.info(
                    "DH rough LOD at chunk [{}, {}] detail {} band {}..{}: {} ms",
                    chunkPosMinX, chunkPosMinZ, detailLevel, bandMin, bandMax, nanos / 1_000_000L);

            // The consumer is the only way the result reaches DH; the returned future carries no
            // value.
            resultConsumer.accept(pooledDataSource);
        }, worldGeneratorThreadPool);
    }

    /**
     * Generates every chunk of the request's square and encodes them into the pooled source. The
     * square is 2^(detail+6) blocks wide, so detail 0 covers 64 blocks (4×4 chunks) and detail 2
     * covers 256 blocks (16×16 chunks). A column whose task failed leaves its data columns unset.
     */
    private CompletableFuture<Void> generateChunksInto(int chunkPosMinX, int chunkPosMinZ, byte detailLevel,
                                                       IDhApiFullDataSource pooled, EDhApiDistantGeneratorMode mode,
                                                       ExecutorService pool,
                                                       Consumer<IDhApiFullDataSource> resultConsumer) {
        // Detail level maps to a square region of world chunks.
        int widthInChunks = Math.max(1, (1 << (detailLevel + 6)) / 16);
        // Nothing is generated in pre-existing-only mode; the data source is handed back unchanged.
        if (mode == EDhApiDistantGeneratorMode.PRE_EXISTING_ONLY) {
            // The future is already complete, so DH sees the unchanged source at once.
            resultConsumer.accept(pooled);
            return CompletableFuture.completedFuture(null);
        }

        long start = System.nanoTime();

        // Columns are independent, so each one generates in its own task.
        List<CompletableFuture<@Nullable GeneratedColumn>> futures = new ArrayList<>(widthInChunks * widthInChunks);
        // Futures are created in z-then-x order. Each task returns null on failure instead of
        // throwing, so allOf below completes normally.
        for (int dz = 0; dz < widthInChunks; dz++) {
            for (int dx = 0; dx < widthInChunks; dx++) {
                int chunkX = chunkPosMinX + dx;
                int chunkZ = chunkPosMinZ + dz;
                futures.add(CompletableFuture.supplyAsync(() -> generateColumn(chunkX, chunkZ), pool));
            }
        }

        // The callback runs once every column future has finished, on the thread that completed
        // the last one (or the caller if all were already done).
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).thenRun(() -> {
            // One data column covers 2^detail blocks, so at detail 1 every second block column of
            // a chunk is encoded.
            int stride = 1 << detailLevel;
            // Decoration runs before encoding, over all columns of the request, at detail 0 only.
            if (detailLevel == 0 && DECORATE_LODS) {
                List<GeneratedColumn> generated = new ArrayList<>(futures.size());
                for (CompletableFuture<@Nullable GeneratedColumn> future : futures) {
                    GeneratedColumn column = future.join();
                    if (column != null) generated.add(column);
                }
                decorateRequest(generated);
            }
            for (CompletableFuture<@Nullable GeneratedColumn> future : futures) {
                GeneratedColumn col = future.join(); // all futures are complete; joins are immediate
                if (col == null) continue;
                int relChunkX = col.column.getPos().x - chunkPosMinX;
                int relChunkZ = col.column.getPos().z - chunkPosMinZ;
                // Example: at detail 1 (stride 2) a chunk fills 8 data columns, so the chunk 3 to
                // the east of the corner starts at data column 3*16/2 = 24.
                encodeInto(col, pooled, relChunkX * 16 / stride, relChunkZ * 16 / stride, stride);
            }
            long nanos = System.nanoTime() - start;
            CubicStats.DH_LOD.record(nanos);
            if (BccConfig.get().debugLogging()) BetterCubicChunks.LOGGER.info(
                    "DH chunk LOD at chunk [{}, {}] detail {} ({} columns) band {}..{}: {} ms",
                    chunkPosMinX, chunkPosMinZ, detailLevel, widthInChunks * widthInChunks,
                    bandMin, bandMax, nanos / 1_000_000L);
            // Called only after every column has been encoded into the shared source.
            resultConsumer.accept(pooled);
        });
    }

    /**
     * One generated column as the encoder sees it: the chunk, the set of generated section
     * indices, and the Y below which ungenerated sections are encoded with the LOD fill block.
     */
    private record GeneratedColumn(ProtoChunk column, BitSet generated, int fillBelowY) {
        /**
         * Example: with fillBelowY = -32, a y of -40 in an ungenerated section encodes as the LOD
         * fill block. A y of 0 in an ungenerated section encodes as air, and generated sections
         * always encode their real blocks.
         */
        boolean isFill(int sectionIndex, int y) {
            return y < fillBelowY && !generated.get(sectionIndex);
        }
    }

    /**
     * Builds one column as a standalone proto chunk. On noise worlds it runs noise over a
     * section-aligned window around the preliminary surface, grows that window up and down until
     * terrain is closed off, and then applies the terrain stage once. Any other case generates the
     * whole data-source range. Returns null on any exception, after logging it.
     */
    @Nullable
    private GeneratedColumn generateColumn(int chunkX, int chunkZ) {
        long start = System.nanoTime();
        // A new proto chunk with the level as height accessor and no blending data, so nothing of
        // the level's loaded chunks is touched.
        ProtoChunk column = new ProtoChunk(new ChunkPos(chunkX, chunkZ), UpgradeData.EMPTY, level, biomes, null);
        BitSet generated = new BitSet();
        int fillBelowY;
        try {
            // surface[0] and surface[1] are used as the low and high ends of the preliminary
            // surface in this column. A null result sends the column to the whole-range branch
            // below.
            int[] surface = band != null && terrainMin < terrainMax
                    ? generator.preliminarySurfaceRange(column, terrainMin >> 4) : null;
            // Either a surface was found inside a real terrain range, or the terrain range is
            // empty and only the outside slabs apply.
            if (band != null && (surface != null || terrainMin >= terrainMax)) {
                // Stays terrainMin when there is no terrain range, so sky slabs then start at
                // skyMin.
                int top = terrainMin;
                if (terrainMin < terrainMax) {
                    // Subtraction binds tighter than &, so this is (surface[0] - 48) floored to a
                    // section boundary. Example: surface[0] = 70 gives 22, floored to 16. It is
                    // kept at least one section below terrainMax and not under terrainMin.
                    int genMin = Math.max(terrainMin, Math.min(terrainMax - 16, surface[0] - LOD_MARGIN & ~0xf));
                    // Upward growth stops at the terrain band's top or the sky layer's bottom,
                    // whichever is lower, but always leaves room for one section.
                    int cap = Math.max(genMin + 16, Math.min(terrainMax, skyMin));
                    // (surface[1] + 48 + 15) rounded down to a section boundary, which rounds up
                    // the surface plus margin. Example: surface[1] = 90 gives 153, then 144,
                    // within the cap.
                    top = Math.max(genMin + 16, Math.min(cap, surface[1] + LOD_MARGIN + 15 & ~0xf));
                    // The noise stage fills the raw sections that the growth checks read.
                    runStage(column, CubeGenerator.Stage.NOISE, span(genMin, top));
                    // Raw sections are read directly, so air-only sections can be told apart
                    // cheaply.
                    LevelChunkSection[] raw = ((ICubicColumn) column).bcc$rawSections();
                    // Grow upward while the topmost generated section still holds blocks.
                    while (top < cap && !raw[column.getSectionIndex(top - 1)].hasOnlyAir()) {
                        int next = Math.min(cap, top + LOD_GROW);
                        runStage(column, CubeGenerator.Stage.NOISE, span(top, next));
                        top = next;
                    }
                    // Grow downward while some block column is still open through the generated range.
                    while (genMin > terrainMin && hasOpenColumn(column, raw, genMin, top)) {
                        int next = Math.max(terrainMin, genMin - LOD_GROW);
                        runStage(column, CubeGenerator.Stage.NOISE, span(next, genMin));
                        genMin = next;
                    }
                    // The terrain stage runs once over the final grown window, after all noise is
                    // in place.
                    runStage(column, CubeGenerator.Stage.TERRAIN, span(genMin, top));
                    markGenerated(column, generated, genMin, top);
                    // Ungenerated sections below the window are later encoded as solid fill, so
                    // deep rock shows as solid without being generated.
                    fillBelowY = genMin;
                } else {
                    // With no terrain range inside the data source, a source lying wholly below
                    // the band is all fill. A source above the band gets no fill, since fillBelowY
                    // = bandMin.
                    fillBelowY = bandMax <= band.minY() ? bandMax : bandMin;
                }
                // Below the terrain band, slabs are kept where probes find open space.
                if (bandMin < subTerrainTop) {
                    generateSlabs(column, generated, bandMin, subTerrainTop, true);
                }
                // The sky layer is probed for solid blocks, starting no lower than the generated
                // terrain's top so the two never overlap.
                if (Math.max(skyMin, top) < skyMax) {
                    generateSlabs(column, generated, Math.max(skyMin, top), skyMax, false);
                }
            } else {
                // Whole-range generation, used on non-noise worlds or when no preliminary surface
                // was found.
                CubeGenWindow window = span(bandMin, bandMax);
                runStage(column, CubeGenerator.Stage.NOISE, window);
                runStage(column, CubeGenerator.Stage.TERRAIN, window);
                markGenerated(column, generated, bandMin, bandMax);
                fillBelowY = bandMin;
            }
        } catch (Exception e) {
            // The request skips null columns, leaving their data columns as they were in the
            // pooled source.
            BetterCubicChunks.LOGGER.error("Distant Horizons generation of chunk [{}, {}] failed", chunkX, chunkZ, e);
            return null;
        }
        // Surface blocks are learned only from successfully generated columns. The rough path
        // reads them back per biome.
        learnSurfaceBlocks(column);
        // Per-column time. generateChunksInto also records the whole request into the same
        // statistic.
        CubicStats.DH_LOD.record(System.nanoTime() - start);
        return new GeneratedColumn(column, generated, fillBelowY);
    }

    /**
     * Marks every section from fromY through toExclusive - 1. Example: 16..144 marks the sections
     * holding y 16 through y 143. An empty range changes nothing.
     */
    private static void markGenerated(ProtoChunk column, BitSet generated, int fromY, int toExclusive) {
        if (fromY < toExclusive) {
            generated.set(column.getSectionIndex(fromY), column.getSectionIndex(toExclusive - 1) + 1);
        }
    }

    /**
     * Generates the slabs of {@code from..toExclusive} whose probes (or whose neighbours' probes)
     * found what is wanted: open space when {@code wantOpen}, solid blocks otherwise.
     */
    private void generateSlabs(ProtoChunk column, BitSet generated, int from, int toExclusive, boolean wantOpen) {
        // Without a final density nothing can be probed, so the whole range is generated.
        if (finalDensity == null) {
            CubeGenWindow window = span(from, toExclusive);
            runStage(column, CubeGenerator.Stage.NOISE, window);
            runStage(column, CubeGenerator.Stage.TERRAIN, window);
            markGenerated(column, generated, from, toExclusive);
            return;
        }
        int minX = column.getPos().getMinBlockX();
        int minZ = column.getPos().getMinBlockZ();
        // Ceiling division. A 100-block range gives 2 slabs, the second only 36 blocks tall.
        int slabs = (toExclusive - from + SLAB - 1) / SLAB;
        boolean[] found = new boolean[slabs];
        // Each slab is probed on a 4×4 grid at x and z offsets 2, 6, 10 and 14, every 32 blocks
        // upward from its bottom. The first hit ends the slab's probing.
        for (int s = 0; s < slabs; s++) {
            int bottom = from + s * SLAB;
            int top = Math.min(toExclusive, bottom + SLAB);
            probe:
            for (int y = bottom; y < top; y += SLAB_PROBE_STEP) {
                for (int dx = 2; dx < 16; dx += 4) {
                    for (int dz = 2; dz < 16; dz += 4) {
                        // With wantOpen, a non-solid sample is a hit; otherwise a solid sample is
                        // a hit.
                        if (isSolid(minX + dx, y, minZ + dz) != wantOpen) {
                            found[s] = true;
                            break probe;
                        }
                    }
                }
            }
        }
        generateFoundSlabs(column, generated, from, toExclusive, found);
    }

    /**
     * Generates each found slab together with its immediate neighbours, merging adjacent slabs
     * into one window. The loop runs to s == slabs so a run reaching the top is still closed.
     * Example: found = [F,T,F,F] generates slabs 0..2 as one window from..from+192.
     */
    private void generateFoundSlabs(ProtoChunk column, BitSet generated, int from, int toExclusive, boolean[] found) {
        int slabs = found.length;
        int runStart = -1;
        for (int s = 0; s <= slabs; s++) {
            boolean generate = s < slabs && (found[s] || s > 0 && found[s - 1] || s + 1 < slabs && found[s + 1]);
            if (generate && runStart < 0) {
                runStart = s;
            } else if (!generate && runStart >= 0) {
                int bottom = from + runStart * SLAB;
                // The last slab of a run may be shorter than 64 blocks.
                int top = Math.min(toExclusive, from + s * SLAB);
                CubeGenWindow window = span(bottom, top);
                runStage(column, CubeGenerator.Stage.NOISE, window);
                runStage(column, CubeGenerator.Stage.TERRAIN, window);
                markGenerated(column, generated, bottom, top);
                runStart = -1;
            }
        }
    }

    /** Whether some block column has no solid, non-fluid block between {@code genMin} and {@code top}. */
    private static boolean hasOpenColumn(ProtoChunk column, LevelChunkSection[] raw, int genMin, int top) {
        // Returns on the first open block column found, scanning from top down to genMin.
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                boolean open = true;
                for (int y = top - 1; y >= genMin && open; y--) {
                    LevelChunkSection section = raw[column.getSectionIndex(y)];
                    if (section.hasOnlyAir()) {
                        // Jumps to the section's bottom, so the loop's y-- lands on the top of the
                        // section below. Example: y = 37 becomes 32, then 31.
                        y &= ~0xf; // skip the rest of an empty section
                    } else {
                        BlockState state = section.getBlockState(x, y & 0xf, z);
                        // Fluids count as open, so columns under water keep pulling the window
                        // down until a floor or terrainMin is reached.
                        if (!state.isAir() && state.getFluidState().isEmpty()) {
                            open = false;
                        }
                    }
                }
                if (open) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Any value other than exactly "false", including an unset property, enables decoration.
     */
    private static final boolean DECORATE_LODS = !"false".equals(System.getProperty("bcc.dhDecorate"));
    /** Upper bound of decorated cubes per column. */
    private static final int MAX_DECORATED_CUBES = 6;
    /**
     * Static, so across all instances only the first decoration failure is logged.
     */
    private static final AtomicBoolean DECORATE_FAILURE_LOGGED = new AtomicBoolean();
    /**
     * Vertical sampling step of solidRuns at detail levels below ROUGH_FAR_DETAIL.
     */
    private static final int ROUGH_RUN_STEP = 32;
    /**
     * From this detail up, surfaceAt returns the preliminary surface unrefined and solidRuns
     * samples every 64 blocks.
     */
    private static final int ROUGH_FAR_DETAIL = 4;
    /**
     * Lower bound of the coarse step in surfaceAt's surface scan.
     */
    private static final int ROUGH_COARSE_STEP = 32;

    /**
     * Runs the decoration passes over the request's generated columns and applies their deltas
     * straight into those columns.
     */
    private void decorateRequest(List<GeneratedColumn> columns) {
        // byKey lets a decoration pass read and write any column of the request by its chunk key.
        if (columns.isEmpty()) return;
        Long2ObjectOpenHashMap<ChunkAccess> byKey = new Long2ObjectOpenHashMap<>();
        for (GeneratedColumn col : columns) byKey.put(col.column.getPos().toLong(), col.column);
        // Reads of columns outside the request are served by an empty stand-in column.
        OutsideColumn outside = new OutsideColumn(columns.get(0).column.getPos(), level, biomes);
        long start = System.nanoTime();
        int passes = 0;
        // Fixed order: by chunk z, then chunk x.
        List<GeneratedColumn> ordered = new ArrayList<>(columns);
        ordered.sort((a, b) -> a.column.getPos().z != b.column.getPos().z
                ? Integer.compare(a.column.getPos().z, b.column.getPos().z)
                : Integer.compare(a.column.getPos().x, b.column.getPos().x));

        for (GeneratedColumn gc : ordered) {
            for (int cubeY : decoratedCubes(gc)) {
                passes++;
                try {
                    // Neighbour reads go through the byKey lookup, and reads outside the request
                    // go to the outside column.
                    CubeGenerator.Prepared prepared = generator.prepareDecorated(gc.column, cubeY, byKey::get, outside);
                    CubeGenResult result = generator.run(prepared);
                    for (CubeGenResult.ColumnDelta delta : result.deltas) {
                        // Deltas for columns not in the request are dropped. OutsideColumn is
                        // never in byKey, so its writes are dropped too.
                        if (!(byKey.get(delta.columnKey) instanceof ProtoChunk column)) continue;
                        applyDecoration(column, delta);
                    }
                } catch (Exception e) {
                    // After the first failure is logged, later failures are silent. The affected
                    // column keeps its undecorated blocks.
                    if (DECORATE_FAILURE_LOGGED.compareAndSet(false, true))
                        BetterCubicChunks.LOGGER.error("Distant Horizons decoration of chunk {} cube {} failed; LODs keep their bare terrain there",
                                gc.column.getPos(), cubeY, e);
                }
            }
        }
        if (BccConfig.get().debugLogging()) BetterCubicChunks.LOGGER.info(
                "DH decoration of {} columns: {} passes, {} ms",
                columns.size(), passes, (System.nanoTime() - start) / 1_000_000L);
    }

    /**
     * The column served to decoration passes that read past the request's columns: it reports
     * an empty section array.
     */
    private static final class OutsideColumn extends ProtoChunk {
        /**
         * One shared empty array, returned by every instance.
         */
        private static final LevelChunkSection[] NO_SECTIONS = new LevelChunkSection[0];

        OutsideColumn(ChunkPos pos, ServerLevel level, Registry<Biome> biomes) {
            super(pos, UpgradeData.EMPTY, CubicHeightAccessor.of(level, true), biomes, null);
        }

        @Override
        public LevelChunkSection[] getSections() {
            // Callers that iterate sections see none.
            return NO_SECTIONS;
        }

        @Override
        public LevelChunkSection getSection(int sectionIndex) {
            // Indexed access still reads the inherited section array, unlike getSections.
            return sections[sectionIndex];
        }
    }

    /** The generated cubes holding the first free block above the heightmaps, sampled every third block. */
    private int[] decoratedCubes(GeneratedColumn generated) {
        // Collects the generated cubes holding the block just above the OCEAN_FLOOR and
        // WORLD_SURFACE heightmaps. It samples x and z at 0, 3, 6, 9, 12 and 15, giving 36 points
        // per heightmap, and returns absolute cube Y values in ascending order.
        ProtoChunk column = generated.column;
        BitSet cubes = new BitSet();
        int base = column.getMinSection();
        for (Heightmap.Types type : new Heightmap.Types[]{Heightmap.Types.OCEAN_FLOOR,
                Heightmap.Types.WORLD_SURFACE}) {
            for (int x = 0; x < 16; x += 3) {
                for (int z = 0; z < 16; z += 3) {
                    // The height plus one is the first free block. Example: with a minimum section
                    // of -8, a first free block at y 65 is cube 4, found at bit 12.
                    int firstFree = column.getHeight(type, x, z) + 1;
                    if (firstFree >= bandMin && firstFree < bandMax
                            && generated.generated().get((firstFree >> 4) - base)) {
                        cubes.set((firstFree >> 4) - base);
                    }
                }
            }
        }
        // Capped at 6. nextSetBit walks upward, so the lowest cubes are kept when more are found.
        int[] out = new int[Math.min(MAX_DECORATED_CUBES, cubes.cardinality())];
        int n = 0;
        for (int i = cubes.nextSetBit(0); i >= 0 && n < out.length; i = cubes.nextSetBit(i + 1)) {
            out[n++] = i + base;
        }
        return out;
    }

    /**
     * Applies only Diff deltas, writing each block into the section returned for its index.
     * Replace deltas are ignored here.
     */
    private static void applyDecoration(ProtoChunk column, CubeGenResult.ColumnDelta delta) {
        ICubicColumn cubic = (ICubicColumn) column;
        for (Int2ObjectMap.Entry<CubeGenResult.SectionDelta> entry : delta.sections.int2ObjectEntrySet()) {
            if (entry.getValue() instanceof CubeGenResult.Diff diff) {
                LevelChunkSection section = cubic.bcc$materialize(entry.getIntKey());
                for (int i = 0; i < diff.states().length; i++) {
                    short packed = diff.positions().getShort(i);
                    // The final false skips the section's lock. All decoration of a request runs
                    // inside the single completion callback.
                    section.setBlockState(SectionPos.sectionRelativeX(packed), SectionPos.sectionRelativeY(packed),
                            SectionPos.sectionRelativeZ(packed), diff.states()[i], false);
                }
            }
        }
    }

    private CubeGenWindow span(int minY, int maxYExclusive) {
        // Subtraction binds first, so this is (maxYExclusive - 1) >> 4. Example: span(16, 144)
        // covers cubes 1..8, then is clamped to the level.
        return new CubeGenWindow(minY >> 4, maxYExclusive - 1 >> 4).clampTo(level);
    }

    /** Runs one generator stage over the window and applies the column's own deltas. */
    private void runStage(ProtoChunk column, CubeGenerator.Stage stage, CubeGenWindow window) {
        // Runs one stage and keeps only this column's own deltas. Deltas for neighbouring columns
        // are discarded, since each column is generated on its own.
        CubeGenerator.Prepared prepared = generator.prepare(stage, column, window, true);
        CubeGenResult result = generator.run(prepared);
        ICubicColumn cubic = (ICubicColumn) column;
        long key = column.getPos().toLong();
        for (CubeGenResult.ColumnDelta delta : result.deltas) {
            if (delta.columnKey != key) {
                continue;
            }
            for (Int2ObjectMap.Entry<CubeGenResult.SectionDelta> entry : delta.sections.int2ObjectEntrySet()) {
                int index = entry.getIntKey();
                if (entry.getValue() instanceof CubeGenResult.Replace replace) {
                    LevelChunkSection section = replace.section();
                    if (section != null && !section.hasOnlyAir()) {
                        // Non-empty replacement sections are installed, and the heightmaps are
                        // raised from them so decoratedCubes later sees their surfaces.
                        cubic.bcc$installSection(index, section);
                        CubeApplier.raiseHeightmapsFromSection(column, index, column.getSectionYFromSectionIndex(index));
                    } else if (section != null && DECORATE_LODS) {
                        // Empty sections are only installed when decoration may write into them.
                        cubic.bcc$installSection(index, section);
                    }
                    // A Replace entry is fully handled, so the Diff check is skipped.
                    continue;
                }
                if (entry.getValue() instanceof CubeGenResult.Diff diff) {
                    // Diff positions are section-relative, so they are offset by the section's
                    // base Y and the chunk's minimum block X and Z.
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

    /** Open blocks below an occluder after which sky light counts as open again. */
    private static int skyReopenGap() {
        // Example: a vertical load distance of 8 gives a gap of 128 blocks.
        return BccConfig.get().verticalLoadDistance() * 16;
    }

    /**
     * Writes the column's sampled block columns into the pooled source at its offset, recording
     * them as the FEATURES step.
     */
    private void encodeInto(GeneratedColumn generated, IDhApiFullDataSource pooled, int relColumnX, int relColumnZ,
                            int stride) {
        ProtoChunk column = generated.column();
        LevelChunkSection[] sections = ((ICubicColumn) column).bcc$rawSections();
        int reopenGap = skyReopenGap();
        int width = pooled.getWidthInDataColumns();
        // With stride s, block columns 0, s, 2s, ... of the chunk map to consecutive data columns.
        // Those past the source's width are skipped.
        for (int x = 0; x < 16; x += stride) {
            int columnX = relColumnX + x / stride;
            if (columnX >= width) continue;
            for (int z = 0; z < 16; z += stride) {
                int columnZ = relColumnZ + z / stride;
                if (columnZ >= width) continue;
                pooled.setApiDataPointColumn(columnX, columnZ, EDhApiWorldGenerationStep.FEATURES,
                        encodeColumn(column, sections, x, z, generated, reopenGap));
            }
        }
    }

    /** Encodes one block column top-down, one quart (4 blocks) per step for empty or fill sections. */
    private List<DhApiTerrainDataPoint> encodeColumn(ProtoChunk column, LevelChunkSection[] sections, int x, int z,
                                                     GeneratedColumn generated, int reopenGap) {
        // Walks y from bandMax - 1 down to bandMin, one quart of up to 4 blocks per loop pass. Sky
        // light is 15 until the first occluder, then 0 until reopenGap non-occluding blocks lie
        // below it.
        RunBuilder runs = new RunBuilder();
        boolean open = true;
        int gapBelowOccluder = 0;
        BlockState air = Blocks.AIR.defaultBlockState();
        int y = bandMax - 1;
        while (y >= bandMin) {
            int sectionIndex = column.getSectionIndex(y);
            LevelChunkSection section = sections[sectionIndex];
            // Decides whether an ungenerated section below fillBelowY reads as fill rather than
            // air.
            boolean fill = generated.isFill(sectionIndex, y);
            // Floors y to a multiple of 4, clamped at bandMin. Example: y = 37 gives 36, so this
            // pass covers 37..36.
            int quartBottom = Math.max(bandMin, y & ~3);
            // The biome is read once per quart from the section's 4×4×4 biome grid.
            Holder<Biome> biome = section.getNoiseBiome(x >> 2, (y & 0xf) >> 2, z >> 2);
            // Real blocks are encoded one by one, each updating the occlusion state.
            if (!fill && !section.hasOnlyAir()) {
                for (; y >= quartBottom; y--) {
                    BlockState state = section.getBlockState(x, y & 0xf, z);
                    boolean occludes = state.canOcclude();
                    // Example: with a gap of 128, the 128th open block under an occluder is the
                    // first lit again.
                    if (!open && !occludes && ++gapBelowOccluder >= reopenGap) {
                        open = true;
                    }
                    int sky = open ? 15 : 0;
                    if (occludes) {
                        open = false;
                        gapBelowOccluder = 0;
                    }
                    runs.add(state, biome, sky, state.getLightEmission(), 1);
                }
                // y already stands at quartBottom - 1, since the inner loop decremented it.
                continue;
            }
            // Air-only or fill quarts are added in one call as a single state.
            BlockState state = fill ? lodFill : air;
            int light = state.getLightEmission();
            int count = y - quartBottom + 1;
            // For occluding fill, only the top block takes the current sky level and the rest is
            // dark.
            if (state.canOcclude()) {
                runs.add(state, biome, open ? 15 : 0, light, 1);
                open = false;
                gapBelowOccluder = 0;
                if (count > 1) {
                    runs.add(state, biome, 0, light, count - 1);
                }
            } else if (open) {
                runs.add(state, biome, 15, light, count);
            } else {
                // Example: gap 128 with 126 already counted and a count of 4 gives 1 dark block
                // and 3 lit ones. This matches the per-block rule above.
                int dark = Math.min(count, Math.max(0, reopenGap - gapBelowOccluder - 1));
                if (dark > 0) {
                    runs.add(state, biome, 0, light, dark);
                }
                gapBelowOccluder += count;
                if (count > dark) {
                    open = true;
                    runs.add(state, biome, 15, light, count - dark);
                }
            }
            // Moves to the top of the quart below.
            y = quartBottom - 1;
        }
        return runs.finish();
    }

    /** Merges equal consecutive blocks, added top-down, into data points. */
    private final class RunBuilder {
        /**
         * Tracks absolute Y: top is where the pending point started, and bottom drops by each
         * added count. Equal consecutive additions merge into one point.
         */
        private final List<DhApiTerrainDataPoint> points = new ArrayList<>();
        @Nullable
        private BlockState state;
        private Holder<Biome> biome;
        private int sky;
        private int light;
        private int top = bandMax;
        private int bottom = bandMax;

        void add(BlockState state, Holder<Biome> biome, int sky, int light, int count) {
            // Any change of state, biome, sky or block light closes the pending point.
            if (this.state != null
                    && (state != this.state || biome != this.biome || sky != this.sky || light != this.light)) {
                flush();
            }
            if (this.state == null) {
                this.state = state;
                this.biome = biome;
                this.sky = sky;
                this.light = light;
            }
            bottom -= count;
        }

        private void flush() {
            // Heights are stored relative to bandMin. Example: with bandMin -64, a run from 300 up
            // to 320 becomes 364..384.
            points.add(point(state, biome, sky, light, bottom - bandMin, top - bandMin));
            // The next point begins where this one ended, so the points stay contiguous top-down.
            top = bottom;
            state = null;
        }

        List<DhApiTerrainDataPoint> finish() {
            if (state != null) {
                flush();
            }
            // The list is ordered from the top of the band downward.
            return points;
        }
    }

    private DhApiTerrainDataPoint point(BlockState state, Holder<Biome> biome, int sky, int blockLight,
                                        int bottom, int top) {
        // Every point is created with detail 0, its block light, sky light and bandMin-relative
        // bounds, and cached wrappers.
        return DhApiTerrainDataPoint.create((byte) 0, blockLight, sky, bottom, top, blockWrapper(state),
                biomeWrapper(biome));
    }

    private IDhApiBlockStateWrapper blockWrapper(BlockState state) {
        // computeIfAbsent on the concurrent map calls the DH factory at most once per state that
        // is absent.
        return blockWrappers.computeIfAbsent(state,
                s -> DhApi.Delayed.wrapperFactory.getBlockStateWrapper(new Object[]{s}, levelWrapper));
    }

    private IDhApiBiomeWrapper biomeWrapper(Holder<Biome> biome) {
        return biomeWrappers.computeIfAbsent(biome,
                b -> DhApi.Delayed.wrapperFactory.getBiomeWrapper(new Object[]{b}, levelWrapper));
    }

    /** Records the topmost solid, non-fluid block per biome from a generated column; real finds replace guesses. */
    private void learnSurfaceBlocks(ProtoChunk column) {
        // Samples x and z at 0, 5, 10 and 15, giving 16 block columns. For each it takes the
        // topmost solid non-fluid block and records it under the biome at that spot.
        LevelChunkSection[] sections = ((ICubicColumn) column).bcc$rawSections();
        for (int x = 0; x < 16; x += 5) {
            for (int z = 0; z < 16; z += 5) {
                for (int y = bandMax - 1; y >= bandMin; y--) {
                    LevelChunkSection section = sections[column.getSectionIndex(y)];
                    if (section.hasOnlyAir()) {
                        // Jumps past an air-only section, as in hasOpenColumn.
                        y &= ~0xf;
                        continue;
                    }
                    BlockState state = section.getBlockState(x, y & 0xf, z);
                    if (!state.isAir() && state.getFluidState().isEmpty()) {
                        Holder<Biome> biome = section.getNoiseBiome(x >> 2, (y & 0xf) >> 2, z >> 2);
                        // Locks the same object as surfaceBlock, so checking or removing a guess
                        // and writing the map happen as one step.
                        synchronized (guessedSurfaceBlocks) {
                            // A real find replaces a guessed entry. Otherwise the first block
                            // learned for a biome is kept.
                            if (guessedSurfaceBlocks.remove(biome)) {
                                surfaceBlockByBiome.put(biome, state);
                            } else {
                                surfaceBlockByBiome.putIfAbsent(biome, state);
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    /** Rough LOD: surface heights sampled on every second data column and interpolated in between. */
    private void roughSurface(int chunkPosMinX, int chunkPosMinZ, byte detailLevel, IDhApiFullDataSource pooled) {
        // Samples surface height and outside runs only at even x and z data columns, then fills
        // odd positions by interpolation and copying. Every data column is written as the SURFACE
        // step.
        int width = pooled.getWidthInDataColumns();
        int stride = 1 << detailLevel;
        int[] heights = new int[width * width];
        Arrays.fill(heights, Integer.MIN_VALUE);
        int[][] runs = new int[width * width][];
        int minBlockX = chunkPosMinX * 16;
        int minBlockZ = chunkPosMinZ * 16;
        boolean terrain = terrainMin < terrainMax;
        // Holds, per z, the last preliminary surface found, so the next x pass can reuse it as a
        // search hint.
        int[] prelimOfRow = new int[width];
        Arrays.fill(prelimOfRow, Integer.MIN_VALUE);
        for (int x = 0; x < width; x += 2) {
            int previous = prelimOfRow[0];
            for (int z = 0; z < width; z += 2) {
                int blockX = minBlockX + x * stride;
                int blockZ = minBlockZ + z * stride;
                if (terrain) {
                    // Prefers the previous sample along this x line, else the same z from the
                    // previous x pass.
                    int hint = previous != Integer.MIN_VALUE ? previous : prelimOfRow[z];
                    int[] prelim = {Integer.MIN_VALUE};
                    // A starting height for refinement: the sample two z back, or for z = 0 the
                    // sample two x back.
                    int near = z >= 2 ? heights[x + width * (z - 2)]
                            : x >= 2 ? heights[x - 2 + width * z] : Integer.MIN_VALUE;
                    heights[x + width * z] = surfaceAt(blockX, blockZ, detailLevel, hint, prelim, near);
                    prelimOfRow[z] = prelim[0];
                    previous = prelim[0];
                }
                // Outside runs are sampled even when no terrain range exists.
                runs[x + width * z] = outsideRuns(blockX, blockZ, detailLevel);
            }
        }
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < width; z++) {
                int i = x + width * z;
                // Odd positions, and even ones where no surface was found, are interpolated from
                // the even grid.
                if (heights[i] == Integer.MIN_VALUE) {
                    heights[i] = interpolate(heights, width, x, z);
                }
                if ((x & 1) != 0 || (z & 1) != 0) {
                    // Odd positions reuse the runs of the even position at or below them in x and
                    // z.
                    runs[i] = runs[(x & ~1) + width * (z & ~1)];
                }
            }
        }
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < width; z++) {
                int i = x + width * z;
                pooled.setApiDataPointColumn(x, z, EDhApiWorldGenerationStep.SURFACE,
                        roughColumn(minBlockX + x * stride, minBlockZ + z * stride, heights[i], runs[i]));
            }
        }
    }

    /**
     * Builds one rough column from the terrain surface and the solid runs outside the terrain band
     * ({@code runs} holds bottom/top pairs, ascending).
     */
    private List<DhApiTerrainDataPoint> roughColumn(int blockX, int blockZ, int surface, int @Nullable [] runs) {
        // Gathers stretches in ascending order: runs ending at or below terrainMin, then the
        // terrain stretch, then runs above it, clipped to start at the terrain's top. It then
        // emits them top-down with air, water and sky light between them.
        IntArrayList bottoms = new IntArrayList();
        IntArrayList tops = new IntArrayList();
        List<BlockState> topBlocks = new ArrayList<>();
        List<Holder<Biome>> stretchBiomes = new ArrayList<>();
        int terrainIndex = -1;
        int water = Integer.MIN_VALUE;
        boolean ice = false;
        int r = 0;
        // A terrain stretch exists only when a surface is known and lies above terrainMin.
        boolean hasTerrain = terrainMin < terrainMax && surface != Integer.MIN_VALUE && surface > terrainMin;
        int terrainBottom = terrainMin;
        if (runs != null) {
            // runs is ascending, so runs ending at or below terrainMin come first. r is left at
            // the first run reaching higher.
            for (; r < runs.length && runs[r + 1] <= terrainMin; r += 2) {
                if (hasTerrain && runs[r + 1] == terrainMin) {
                    // A run ending where the terrain starts extends the terrain downward.
                    terrainBottom = runs[r];
                } else {
                    Holder<Biome> biome = biomeAt(blockX, runs[r + 1] - 1, blockZ);
                    bottoms.add(runs[r]);
                    tops.add(runs[r + 1]);
                    topBlocks.add(runTopBlock(biome, blockX, blockZ, runs[r + 1]));
                    stretchBiomes.add(biome);
                }
            }
        }
        if (hasTerrain) {
            // A surface at or above terrainMax is clipped to the band, and its top becomes fill.
            int rockTop = Math.min(surface, terrainMax);
            Holder<Biome> biome = biomeAt(blockX, rockTop - 1, blockZ);
            BlockState top;
            if (surface < terrainMax) {
                boolean underWater = surface < seaLevel;
                top = underWater ? underwaterBlock(biome)
                        : surfaceBlock(biome, blockX, blockZ, Blocks.GRASS_BLOCK.defaultBlockState());
                // Land surfaces cold enough to snow get a snow block on top.
                if (!underWater && biome.value().coldEnoughToSnow(new BlockPos(blockX, surface, blockZ))) {
                    top = Blocks.SNOW_BLOCK.defaultBlockState();
                }
                if (underWater) {
                    // Water reaches sea level, but never past the data source's top.
                    water = Math.min(seaLevel, bandMax);
                    // Freezing is decided by whether the biome is too cold to rain just below sea
                    // level.
                    ice = !biome.value().warmEnoughToRain(new BlockPos(blockX, seaLevel - 1, blockZ));
                }
            } else {
                top = lodFill;
            }
            terrainIndex = bottoms.size();
            bottoms.add(terrainBottom);
            tops.add(rockTop);
            topBlocks.add(top);
            stretchBiomes.add(biome);
        }
        if (runs != null) {
            // Runs above the terrain are cut to start at its top, or at terrainMin without
            // terrain, so stretches never overlap.
            int floor = terrainIndex >= 0 ? tops.getInt(terrainIndex) : terrainMin;
            for (; r < runs.length; r += 2) {
                int bottom = Math.max(runs[r], floor);
                int top = runs[r + 1];
                if (bottom < top) {
                    Holder<Biome> biome = biomeAt(blockX, top - 1, blockZ);
                    bottoms.add(bottom);
                    tops.add(top);
                    topBlocks.add(runTopBlock(biome, blockX, blockZ, top));
                    stretchBiomes.add(biome);
                }
            }
        }
        RunBuilder out = new RunBuilder();
        BlockState air = Blocks.AIR.defaultBlockState();
        int reopen = skyReopenGap();
        boolean[] open = {true};
        int[] gap = {0};
        int count = bottoms.size();
        // The biome for the open space under the lowest stretch, or the biome at sea level when
        // the column has no stretches.
        Holder<Biome> lowestBiome = count > 0 ? stretchBiomes.get(0)
                : biomeAt(blockX, Mth.clamp(seaLevel, bandMin, bandMax - 1), blockZ);
        // y is the bottom of the stretch emitted last, starting at the band's top.
        int y = bandMax;
        for (int s = count - 1; s >= 0; s--) {
            Holder<Biome> biome = stretchBiomes.get(s);
            int top = tops.getInt(s);
            // Only the terrain stretch uses water. For others the condition below fails, because
            // their index never equals terrainIndex.
            int waterTop = Math.min(water, y);
            int topSky;
            if (s == terrainIndex && waterTop > top) {
                emitOpen(out, air, biome, y - waterTop, open, gap, reopen);
                int lit = open[0] ? 15 : 0;
                // Example: water 63 over a top of 50 with ice gives 1 ice block and 12 water
                // blocks, the water lit at 14 while open.
                if (ice && waterTop - top >= 2) {
                    out.add(Blocks.ICE.defaultBlockState(), biome, lit, 0, 1);
                    out.add(waterState, biome, open[0] ? 14 : 0, 0, waterTop - 1 - top);
                } else {
                    // Water only 1 block deep becomes a single ice block when freezing, with no
                    // water under it.
                    out.add(ice ? Blocks.ICE.defaultBlockState() : waterState, biome, lit, 0, waterTop - top);
                }
                // Sky reaching the top block drops by the water depth. Example: 13 blocks of water
                // over open sky give 2.
                topSky = Math.max(0, lit - (waterTop - top));
            } else {
                emitOpen(out, air, biome, y - top, open, gap, reopen);
                topSky = open[0] ? 15 : 0;
            }
            BlockState topBlock = topBlocks.get(s);
            // The top block takes one block, and the rest of the stretch is dark fill.
            out.add(topBlock, biome, topSky, topBlock.getLightEmission(), 1);
            int bottom = bottoms.getInt(s);
            if (top - 1 > bottom) {
                out.add(lodFill, biome, 0, 0, top - 1 - bottom);
            }
            // Below a solid stretch the sky is closed, and the reopening count starts again.
            open[0] = false;
            gap[0] = 0;
            y = bottom;
        }
        // Fills the remaining space down to bandMin.
        emitOpen(out, air, lowestBiome, y - bandMin, open, gap, reopen);
        return out.finish();
    }

    /** Adds {@code count} non-occluding blocks, reopening sky light once the gap below an occluder is large enough. */
    private void emitOpen(RunBuilder out, BlockState state, Holder<Biome> biome, int count, boolean[] open,
                          int[] gap, int reopen) {
        // Uses the same reopening rule as encodeColumn. The state travels in one-element arrays,
        // so the caller sees the update.
        if (count <= 0) {
            return;
        }
        if (open[0]) {
            out.add(state, biome, 15, 0, count);
            return;
        }
        int dark = Math.min(count, Math.max(0, reopen - gap[0] - 1));
        if (dark > 0) {
            out.add(state, biome, 0, 0, dark);
        }
        gap[0] += count;
        if (count > dark) {
            open[0] = true;
            out.add(state, biome, 15, 0, count - dark);
        }
    }

    /** Solid runs below the terrain band and in the sky layer, as bottom/top pairs; null if none. */
    private int @Nullable [] outsideRuns(int blockX, int blockZ, byte detailLevel) {
        // Returns null when nothing can be sampled, or when neither the range below the band nor
        // the sky layer is non-empty.
        if (finalDensity == null || (bandMin >= subTerrainTop && skyMin >= skyMax)) {
            return null;
        }
        IntArrayList runs = new IntArrayList();
        // The lower range is appended first, so pairs stay ascending as long as the sky layer lies
        // above it.
        if (bandMin < subTerrainTop) {
            solidRuns(blockX, blockZ, bandMin, subTerrainTop, detailLevel, runs);
        }
        if (skyMin < skyMax) {
            solidRuns(blockX, blockZ, skyMin, skyMax, detailLevel, runs);
        }
        return runs.isEmpty() ? null : runs.toIntArray();
    }

    /** Samples solidity upward in steps and bisects each transition down to the refine size. */
    private void solidRuns(int blockX, int blockZ, int from, int toExclusive, byte detailLevel, IntArrayList runs) {
        // Samples every 32 blocks below detail 4 and every 64 from there. Refinement stops at 4
        // blocks for details 0–1, 8 for 2–3, and one whole step beyond, which skips bisection.
        int step = detailLevel >= ROUGH_FAR_DETAIL ? 64 : ROUGH_RUN_STEP;
        int refine = detailLevel <= 1 ? 4 : detailLevel < ROUGH_FAR_DETAIL ? 8 : step;
        boolean prevSolid = isSolid(blockX, from, blockZ);
        int prevY = from;
        // Integer.MIN_VALUE marks that no run is open.
        int runBottom = prevSolid ? from : Integer.MIN_VALUE;
        int y = from + step;
        while (true) {
            // The last sample is clamped to the range's top block, so the top is always tested.
            int sampleY = Math.min(y, toExclusive - 1);
            if (sampleY > prevY) {
                boolean solid = isSolid(blockX, sampleY, blockZ);
                if (solid != prevSolid) {
                    int lo = prevY;
                    int hi = sampleY;
                    // lo keeps the previous state and hi the new one, until they are at most
                    // refine apart.
                    while (hi - lo > refine) {
                        int mid = lo + hi >> 1;
                        if (isSolid(blockX, mid, blockZ) == prevSolid) {
                            lo = mid;
                        } else {
                            hi = mid;
                        }
                    }
                    if (solid) {
                        // A run starts at hi, the first point known to be on the solid side.
                        // Example: air at -96 and solid at -64 with refine 4 narrow to a bottom
                        // within 4 blocks above the real edge.
                        runBottom = hi;
                    } else {
                        // A run ends at hi, the first point found to be open.
                        runs.add(runBottom);
                        runs.add(hi);
                        runBottom = Integer.MIN_VALUE;
                    }
                    prevSolid = solid;
                }
                prevY = sampleY;
            }
            if (sampleY >= toExclusive - 1) {
                // A run still open at the top is closed at toExclusive.
                if (prevSolid) {
                    runs.add(runBottom);
                    runs.add(toExclusive);
                }
                return;
            }
            y += step;
        }
    }

    /**
     * Uses the learned surface block of the run's biome, or the fill block, and puts snow on runs
     * whose top is cold enough. A miss may generate a column through surfaceBlock.
     */
    private BlockState runTopBlock(Holder<Biome> biome, int blockX, int blockZ, int top) {
        BlockState block = surfaceBlock(biome, blockX, blockZ, lodFill);
        return biome.value().coldEnoughToSnow(new BlockPos(blockX, top, blockZ))
                ? Blocks.SNOW_BLOCK.defaultBlockState() : block;
    }

    private BlockState underwaterBlock(Holder<Biome> biome) {
        BlockState known = surfaceBlockByBiome.get(biome);
        // A learned block is used only when it is one of these three; anything else, or no entry,
        // yields GRAVEL. No column is generated here.
        return known != null && (known.is(Blocks.SAND)
                || known.is(Blocks.GRAVEL) || known.is(Blocks.CLAY)) ? known
                : Blocks.GRAVEL.defaultBlockState();
    }

    /** The learned surface block of a biome; generates a column to learn it, else records the fallback as a guess. */
    private BlockState surfaceBlock(Holder<Biome> biome, int blockX, int blockZ, BlockState fallback) {
        // On a miss it generates the chunk column holding this block, on the calling thread, to
        // learn from it. If that does not cover the biome, the fallback is recorded as a guess
        // that any later real find replaces.
        BlockState known = surfaceBlockByBiome.get(biome);
        if (known != null) {
            return known;
        }
        // Only the learning side effect is used; the returned column is discarded.
        generateColumn(SectionPos.blockToSectionCoord(blockX), SectionPos.blockToSectionCoord(blockZ));
        synchronized (guessedSurfaceBlocks) {
            // Rechecked under the lock, because the generation above or another thread may have
            // filled the entry.
            known = surfaceBlockByBiome.get(biome);
            if (known == null) {
                known = fallback;
                guessedSurfaceBlocks.add(biome);
                surfaceBlockByBiome.put(biome, known);
            }
        }
        return known;
    }

    private Holder<Biome> biomeAt(int blockX, int blockY, int blockZ) {
        // Non-noise worlds ask the level directly. Noise worlds query the biome source at quart
        // resolution with the climate sampler.
        if (randomState == null) {
            return level.getUncachedNoiseBiome(QuartPos.fromBlock(blockX), QuartPos.fromBlock(blockY),
                    QuartPos.fromBlock(blockZ));
        }
        return generator.generator().getBiomeSource()
                .getNoiseBiome(QuartPos.fromBlock(blockX), QuartPos.fromBlock(blockY),
                        QuartPos.fromBlock(blockZ), ColumnClimate.sampler(randomState));
    }

    /**
     * Surface height at a block column: the preliminary surface, refined against the final density
     * at fine detail levels. {@code near} is a neighbouring result used as a starting point.
     */
    private int surfaceAt(int blockX, int blockZ, byte detailLevel, int prelimHint, int[] prelimOut, int near) {
        // Starts from the preliminary surface and, below detail 4, searches for the real surface:
        // a coarse downward scan, then a fine scan at step, then at details 0–1 a bisection to the
        // exact block. The window runs from 256 blocks above to 192 below. Returns the first open
        // Y above solid ground.
        int min = terrainMin;
        int max = terrainMax;
        int prelim = preliminarySurface(blockX, blockZ, min, max, prelimHint);
        prelimOut[0] = prelim;
        // No preliminary surface: the caller interpolates from neighbouring samples.
        if (prelim == Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        if (prelim >= max || detailLevel >= ROUGH_FAR_DETAIL || finalDensity == null) {
            return prelim;
        }
        // Example: with 8-block cells the step is 8 at details 0–3.
        int step = Math.max(cellHeight, 1 << detailLevel);
        int top = Math.min(max - 1, prelim + JAGGED_UP);
        int bottom = Math.max(min, prelim - JAGGED_DOWN);
        int coarse = Math.max(step, ROUGH_COARSE_STEP);
        int solid = Integer.MIN_VALUE;
        int prevAir = top + 1;
        int from = top;
        // With a usable neighbour height, the search climbs from one coarse step above it while
        // still solid, instead of scanning down from the window top.
        if (near != Integer.MIN_VALUE && near >= bottom && near + coarse < top) {
            // Start from the neighbour's height and climb while still solid.
            for (from = near + coarse; from < top && isSolid(blockX, from, blockZ); from += coarse) {
                solid = from;
            }
            // The first step up is already open, so the downward scan restarts one coarse step
            // lower, at the neighbour's height.
            if (solid == Integer.MIN_VALUE) {
                prevAir = from;
                from -= coarse;
            } else if (from < top) {
                prevAir = from;
            } else if (isSolid(blockX, top, blockZ)) {
                solid = top;
            } else {
                prevAir = top;
            }
        }
        for (int y = from; solid == Integer.MIN_VALUE && y >= bottom; y -= coarse) {
            if (isSolid(blockX, y, blockZ)) {
                solid = y;
                break;
            }
            prevAir = y;
        }
        // Nothing solid in the window: the window's bottom is returned.
        if (solid == Integer.MIN_VALUE) {
            return Math.max(min, bottom);
        }
        // Walks down from the last open point in fine steps, until solid or until reaching the
        // coarse hit.
        for (int y = prevAir - step; y > solid; y -= step) {
            if (isSolid(blockX, y, blockZ)) {
                solid = y;
                break;
            }
            prevAir = y;
        }
        // Details 2–3 accept the fine-step result.
        if (detailLevel >= 2) {
            return solid + 1;
        }
        int lo = solid;
        int hi = prevAir;
        // Example: solid at 64 and open at 72 narrow to the last solid block, and lo + 1 is the
        // first open block above it.
        while (hi - lo > 1) {
            int mid = lo + hi >> 1;
            if (isSolid(blockX, mid, blockZ)) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return lo + 1;
    }

    private boolean isSolid(int x, int y, int z) {
        // Positive final density counts as solid. Callers call this only when finalDensity is
        // non-null.
        return finalDensity.compute(new DensityFunction.SinglePointContext(x, y, z)) > 0.0;
    }

    private int preliminarySurface(int blockX, int blockZ, int min, int max, int hint) {
        // Called only on the rough path, where the search exists.
        return surfaceSearch.find(blockX, blockZ, min, max, hint);
    }

    /** Bilinear interpolation between the sampled even-indexed heights; the corner height if any is missing. */
    private static int interpolate(int[] heights, int width, int x, int z) {
        // Example: width 8 at x = 1, z = 0 with h00 = 60 and h10 = 70 gives fx = 0.5 and a result
        // of 65.
        int x0 = x & ~1;
        int z0 = z & ~1;
        // The right and far corners are clamped to the last even index. Example: at width 8 and x
        // = 7, x0 and x1 are both 6, so fx is 0 and the height at 6 is copied.
        int x1 = Math.min(x0 + 2, width - 1 & ~1);
        int z1 = Math.min(z0 + 2, width - 1 & ~1);
        int h00 = heights[x0 + width * z0];
        int h10 = heights[x1 + width * z0];
        int h01 = heights[x0 + width * z1];
        int h11 = heights[x1 + width * z1];
        // If any corner is missing, the nearest corner's height is returned, which may itself be
        // missing.
        if (h00 == Integer.MIN_VALUE || h10 == Integer.MIN_VALUE || h01 == Integer.MIN_VALUE || h11 == Integer.MIN_VALUE) {
            return h00;
        }
        double fx = x1 == x0 ? 0.0 : (double) (x - x0) / (x1 - x0);
        double fz = z1 == z0 ? 0.0 : (double) (z - z0) / (z1 - z0);
        double top = h00 + (h10 - h00) * fx;
        double bottom = h01 + (h11 - h01) * fx;
        return (int) Math.round(top + (bottom - top) * fz);
    }

    // endregion
}
