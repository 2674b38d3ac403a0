package dev.galvimex.bettercubicchunks.compat.dh.cubic;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiDistantGeneratorMode;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGenerationStep;
import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiCubicWorldGenerator;
import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;
import com.seibel.distanthorizons.api.objects.data.IDhApiFullDataSource;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.api.LodSurfaceSource;
import dev.galvimex.bettercubicchunks.config.BccConfig;
import dev.galvimex.bettercubicchunks.core.CubicStats;
import dev.galvimex.bettercubicchunks.cube.CubeFrame;
import dev.galvimex.bettercubicchunks.server.gen.CubeGenWindow;
import dev.galvimex.bettercubicchunks.worldgen.cube.CubeTerrain;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.DensityFunction;

import org.jetbrains.annotations.Nullable;

/**
 * Answers Distant Horizons cubic LOD requests for one level. Each request goes to the first path
 * that applies, in the order written in generateCubicLod, so reordering the checks changes which
 * sections reach which generator.
 */
public final class BccCubicDhWorldGenerator implements IDhApiCubicWorldGenerator {
    /**
     * Static, so the missing-noise warning is logged once for all instances and dimensions, not
     * once per level.
     */
    private static final AtomicBoolean NO_DENSITY_LOGGED = new AtomicBoolean();

    private final ServerLevel level;
    /** The block drawn where a LOD section is all fill terrain. */
    private final BlockState lodFill;
    private final BlockState air = Blocks.AIR.defaultBlockState();
    /** The cube-world terrain, when there is one; LODs are then read from it directly. */
    @Nullable
    private final CubeTerrain cubeTerrain;
    private final Holder<Biome> defaultBiome;
    private final int levelMin;
    private final int levelMax;
    /** Highest Y any terrain reaches: sections wholly above it are open sky unless they touch the sky layer. */
    private final int terrainMax;

    /**
     * A layer above the terrain that must not be treated as open sky; empty when skyMin is not below
     * skyMax.
     */
    private final int skyMin;
    private final int skyMax;
    /** The noise generator's density field, when available; rough sections need it. */
    @Nullable
    private final DensityFunction initialDensity;
    /** Source of surface heights for LODs, when available. */
    @Nullable
    private final LodSurfaceSource surfaceSource;

    /**
     * Lowest and highest surface height {min, max}, or null while unknown: sections wholly above max are
     * open sky, sections wholly more than 80 blocks below min are rock.
     */
    private volatile int @Nullable [] surfaceRange;

    /**
     * Changes when cached world state changes; a surface generation that finishes after a change
     * re-queues its section.
     */
    private final AtomicLong cacheEpoch = new AtomicLong();

    /** One DH request: chunk origin, block Y range, LOD position, detail level and width in data columns. */
    private record Section(int chunkMinX, int chunkMinZ, int minY, int maxY, int lodX, int lodZ, byte detail, int width) {
        /**
         * Blocks covered by one data column: 2^detail, so detail 3 gives 8.
         */
        int stride() {
            return 1 << detail;
        }

        int minBlockX() {
            // Chunk to block coordinate; the shift also holds for negatives, so chunk -1 gives
            // block -16.
            return chunkMinX << 4;
        }

        int minBlockZ() {
            return chunkMinZ << 4;
        }
    }

    /**
     * Every path written here hands pooled to resultConsumer, even when generation throws; the
     * generators catch the exception and log it so the hand-back still runs.
     */
    @Override
    public CompletableFuture<Void> generateCubicLod(
            int chunkPosMinX, int chunkPosMinZ, int minBlockY, int heightInBlocks,
            int lodPosX, int lodPosY, int lodPosZ, byte detailLevel,
            IDhApiFullDataSource pooled, EDhApiDistantGeneratorMode mode,
            ExecutorService pool, Consumer<IDhApiFullDataSource> resultConsumer) {
        // maxY is exclusive: minY 0 with a height of 64 covers Y 0..63.
        Section section = new Section(chunkPosMinX, chunkPosMinZ, minBlockY, minBlockY + heightInBlocks,
                lodPosX, lodPosZ, detailLevel, pooled.getWidthInDataColumns());
        // The diagnostic maps stay empty unless debug logging is on.
        if (BccConfig.get().debugLogging()) {
            countRequest(detailLevel, lodPosX, lodPosY, lodPosZ);
        }
        // A cube world: the section is answered straight from its terrain.
        if (cubeTerrain != null) {
            // A cube world returns here, before the open-sky and surface-range tests, so
            // terrainMax and the sky layer never decide its sections.
            return CompletableFuture.runAsync(() -> {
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
            // The section starts at or above the highest known surface.
            if (section.minY() >= surfaceRange[1]) {
                return CompletableFuture.runAsync(() -> {
                    fillOpenSky(section, pooled);
                    resultConsumer.accept(pooled);
                }, pool);
            }
            // The section ends at least 80 blocks below the lowest known surface.
            if (section.maxY() <= surfaceRange[0] - 80) {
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
                // The epoch is read before generating, so a cache change at any time during
                // generation re-queues the section.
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
                // The possibly stale result has already been delivered; the re-queue asks for it
                // again later.
                if (cacheEpoch.get() != epochAtStart) requeueLater(section);
            }, pool);
        }

        // Detail levels where real chunk generation is allowed.
        if (chunkGenAllowedFor(detailLevel, mode)) {
            return generateChunks(section, pooled, pool, resultConsumer);
        }
        // Otherwise rough sections need the density field.
        if (initialDensity == null) {
            // Without it only block-detail LODs come from chunks; coarser ones are left empty, and that
            // is logged once.
            if (detailLevel == 0) return generateChunks(section, pooled, pool, resultConsumer);
            if (NO_DENSITY_LOGGED.compareAndSet(false, true)) {
                BetterCubicChunks.LOGGER.warn("{} has no noise generator; distant LODs coarser than a block"
                                + " are left empty there", level.dimension().location());
            }
            // DH still gets its data source back, empty.
            resultConsumer.accept(pooled);
            return CompletableFuture.completedFuture(null);
        }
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
    private final AtomicInteger requestsSinceLog = new AtomicInteger();
    private final AtomicInteger repeatsSinceLog = new AtomicInteger();
    private final int[] requestsByDetail = new int[32];
    private final AtomicLong lastRequestLog = new AtomicLong(System.currentTimeMillis());

    private void countRequest(byte detail, int lodX, int lodY, int lodZ) {
        // Packs detail into bits 58 and up, the low 20 bits of lodX into bits 38..57, the low 14
        // bits of lodY into bits 24..37 and the low 24 bits of lodZ into bits 0..23. Positions
        // that agree in those low bits share a key and are counted as repeats.
        long key = ((long) detail << 58) ^ ((lodX & 0xFFFFFL) << 38) ^ ((lodY & 0x3FFFL) << 24) ^ (lodZ & 0xFFFFFFL);
        // Bounds memory: after a clear, earlier sections count as first requests again.
        if (requestCounts.size() > 500_000) requestCounts.clear();
        if (requestCounts.merge(key, 1, Integer::sum) > 1) repeatsSinceLog.incrementAndGet();
        requestsSinceLog.incrementAndGet();
        synchronized (requestsByDetail) {
            // The mask keeps the index in 0..31; a detail level of 32 or more shares a slot with a
            // lower one.
            requestsByDetail[detail & 31]++;
        }
        long now = System.currentTimeMillis();
        long last = lastRequestLog.get();
        // Only the thread that wins the compare-and-set logs a given 10-second window; the others
        // just count.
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
            // The totals are read and reset together with getAndSet, so counts made while this
            // report is built go into it or the next one, never both.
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
        // Y ranges are half-open, so a section ending exactly at levelMin is outside the level.
        if (section.minY() >= levelMax || section.maxY() <= levelMin) return true;
        // Half-open overlap test: a section touching skyMin only at its maxY is not in the sky
        // layer.
        boolean inSkyLayer = skyMin < skyMax && section.minY() < skyMax && section.maxY() > skyMin;
        return section.minY() >= terrainMax && !inSkyLayer;
    }

    /** One run of air down the whole section height, in every data column. */
    private void fillOpenSky(Section section, IDhApiFullDataSource pooled) {
        Holder<Biome> biome = defaultBiome;
        // The one data point is shared by every column, but each column gets its own list.
        List<DhApiTerrainDataPoint> column = List.of(point(
                air, biome, 15, 0, 0, section.maxY() - section.minY()));
        for (int x = 0; x < section.width(); x++) {
            for (int z = 0; z < section.width(); z++) {
                pooled.setApiDataPointColumn(x, z, EDhApiWorldGenerationStep.SURFACE, new ArrayList<>(column));
            }
        }
    }

    /** One run of {@link #lodFill} down the whole section height, in every data column. */
    private void fillRock(Section section, IDhApiFullDataSource pooled) {
        Holder<Biome> biome = defaultBiome;
        List<DhApiTerrainDataPoint> column = List.of(point(
                lodFill, biome, 0, 0, 0, section.maxY() - section.minY()));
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
        // Inclusive last block: detail 2 (stride 4) with 16 data columns spans 64 blocks, so x1 =
        // x0 + 63.
        int x1 = x0 + section.width() * stride - 1;
        int z1 = z0 + section.width() * stride - 1;
        // The box is inclusive, hence maxY - 1.
        int maxDepth = terrain.maxDepthOfBox(x0, x1, section.minY(), section.maxY() - 1, z0, z1);
        int minDepth = terrain.minDepthOfBox(x0, x1, section.minY(), section.maxY() - 1, z0, z1);
        // Coarser than the limit, the section is drawn as sky.
        if (section.detail() > CUBE_MAX_DETAIL) maxDepth = -1;
        // A negative maxDepth means every block of the box is above the surface; a positive
        // minDepth means every block is below the top block.
        String kind = maxDepth < 0 ? "sky" : minDepth > 0 ? "rock" : "columns";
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
        // A depth of 1 keeps 15, a depth of 10 gives 10, and a depth of 20 would give 5 but is
        // held at 6.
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
        RunBuilder out = new RunBuilder(section.minY(), section.maxY(), section.maxY());
        int half = terrain.solidHalf();
        int maxHeight = terrain.maxHeight();
        final int stride = section.stride();
        // The block of the stride cell farthest from the origin on each axis.
        final int outerX = Math.abs(blockX) >= Math.abs(blockX + stride - 1) ? blockX : blockX + stride - 1;
        final int outerZ = Math.abs(blockZ) >= Math.abs(blockZ + stride - 1) ? blockZ : blockZ + stride - 1;
        // Distance from the centre in half blocks, symmetric under x to -x-1: blocks -8 and 7 both
        // give 15.
        final int twiceMax = Math.max(Math.abs(2 * outerX + 1), Math.abs(2 * outerZ + 1));
        // Tree canopies are only drawn at detail 6 and finer.
        final boolean canopy = section.detail() <= 6;
        final CubeTerrain.Cell cell = new CubeTerrain.Cell();
        BlockState water = Blocks.WATER.defaultBlockState();
        // Well inside the faces: the column crosses only the up face at the top and the down face at the
        // bottom, so two cell reads describe it.
        if (outerX >= -half + 13 && outerX <= half - 14 && outerZ >= -half + 13 && outerZ <= half - 14) {
            if (!terrain.cell(CubeFrame.UP, blockX, blockZ, stride, cell)) return null;
            // No terrain in this cell.
            if (cell.base == -1073741824) {
                out.add(air, defaultBiome, 15, 0, section.maxY() - section.minY());
                return out.finish();
            }
            Holder<Biome> biome = cell.biome != null ? cell.biome : defaultBiome;
            int topSolid = cell.base + cell.height;
            // Runs are written top down.
            CubeColumnCursor cursor = new CubeColumnCursor(out, biome, section.maxY());
            // Full sky on dry land; darker under water.
            int floorSky = 15;
            if (cell.hasWater()) {
                int waterTop = cell.base + cell.water;
                // Air stops just above the water top, so the water surface block is at waterTop.
                cursor.down(air, 15, waterTop + 1);
                // A frozen sea is ice over water.
                if (cell.frozen) {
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
                    // Leaves fill topSolid+4..topSolid+7, leaving three air blocks above the
                    // ground.
                    cursor.down(air, 15, topSolid + 8);
                    cursor.down(cell.tree.leaves(), 15, topSolid + 4);
                }
                cursor.down(air, 15, topSolid + 1);
            }
            cursor.down(cell.top, floorSky, topSolid);
            // Depths 1 to 3 are one block each; the depth-4 block then fills down to topSolid -
            // 128.
            cursor.down(terrain.blockAt(cell, 1), 0, topSolid - 1);
            cursor.down(terrain.blockAt(cell, 2), 0, topSolid - 2);
            cursor.down(terrain.blockAt(cell, 3), 0, topSolid - 3);
            int deepslateDepth = 128;
            cursor.down(terrain.blockAt(cell, 4), 0, topSolid - deepslateDepth);
            // The underside, read from the down face.
            if (!terrain.cell(CubeFrame.DOWN, blockX, -blockZ - 1, stride, cell)) return null;
            Holder<Biome> biomeDown = cell.biome != null ? cell.biome : defaultBiome;
            // The underside surface, mirrored by y to -y-1: a surface height of 64 gives -65.
            int bottomSolid = -(cell.base + cell.height) - 1;
            // When the two surfaces are closer than these depths, the cursor skips the runs that
            // would go upward.
            cursor.down(terrain.blockAt(cell, deepslateDepth + 1), 0, bottomSolid + deepslateDepth + 1);
            // Switched after the deep run, so that run still carries the up face's biome.
            cursor.biome = biomeDown;
            cursor.down(terrain.blockAt(cell, 4), 0, bottomSolid + 4);
            cursor.down(terrain.blockAt(cell, 3), 0, bottomSolid + 3);
            cursor.down(terrain.blockAt(cell, 2), 0, bottomSolid + 2);
            cursor.down(terrain.blockAt(cell, 1), 0, bottomSolid + 1);
            if (cell.hasWater()) {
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
            cursor.down(air, 15, section.minY());
        } else if (twiceMax <= 2 * (half + maxHeight) + 1) {
            // Near the edges: each stride block is read in the cube frame it lies in.
            for (int y = section.maxY() - stride; y >= section.minY(); y -= stride) {
                int outerY = Math.abs(y) >= Math.abs(y + stride - 1) ? y : y + stride - 1;
                // The frame is chosen by the cell's outermost corner, like outerX and outerZ.
                CubeFrame frame = CubeFrame.ofBlock(outerX, outerY, outerZ);
                int u = frame.localBlockX(outerX, outerY, outerZ);
                int w = frame.localBlockY(outerX, outerY, outerZ);
                int v = frame.localBlockZ(outerX, outerY, outerZ);
                if (!terrain.cell(frame, u, v, stride, cell)) return null;
                Holder<Biome> biome = cell.biome != null ? cell.biome : defaultBiome;
                // Blocks below the surface at frame height w; -1 when the cell has no terrain.
                int depth = cell.base == -1073741824 ? -1 : cell.base + cell.height - w;
                if (depth < 0) {
                    if (cell.base != -1073741824 && cell.hasWater() && w <= cell.base + cell.water) {
                        // Ice only on the top water block of a frozen sea.
                        int below = cell.base + cell.water - w;
                        // below is 0 only on the top water block.
                        out.add(below == 0 && cell.frozen ? Blocks.ICE.defaultBlockState() : water,
                                biome, 15, 0, stride);
                    } else {
                        out.add(air, biome, 15, 0, stride);
                    }
                } else {
                    // Only the surface block gets sky light; blocks beneath it get 0.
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

        void down(BlockState state, int sky, int toY) {
            // y is the exclusive top and toY the inclusive bottom. A toY at or above y writes
            // nothing and leaves y unchanged.
            int count = y - toY;
            if (count > 0) {
                out.add(state, biome, sky, 0, count);
                y = toY;
            }
        }
    }

    private record ChunkColumn(ProtoChunk column, @Nullable CubeGenWindow window, boolean decorate,
            int @Nullable [] prelim, boolean rockBelow) {
        /**
         * Without the flag, rock(y) is always false.
         */
        ChunkColumn(ProtoChunk column, @Nullable CubeGenWindow window, boolean decorate, int @Nullable [] prelim) {
            this(column, window, decorate, prelim, false);
        }

        boolean generated(int y) {
            // False for every Y when there is no window.
            return window != null && window.containsBlockY(y);
        }

        boolean rock(int y) {
            // Only with rockBelow and a window, and only for Y under the window's minimum build
            // height.
            return rockBelow && window != null && y < window.getMinBuildHeight();
        }

        @Nullable
        public CubeGenWindow window() {
            return window;
        }
    }

    private record ServerAnswer(boolean @Nullable [] coming, boolean playersInDaylight,
            int @Nullable [] @Nullable [] occlusion) {
        static final ServerAnswer NONE = new ServerAnswer(null, false, null);

        int @Nullable [] occlusionOf(int dx, int dz, int widthInChunks) {
            // Row-major with z as the row: width 4, dx 1, dz 2 gives index 9.
            return occlusion == null ? null : occlusion[dx + widthInChunks * dz];
        }
    }
}
