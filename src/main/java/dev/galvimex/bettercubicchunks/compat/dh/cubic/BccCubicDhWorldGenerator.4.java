package dev.galvimex.bettercubicchunks.compat.dh.cubic;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGenerationStep;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiCubicWorldGenerator;
import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;
import com.seibel.distanthorizons.api.objects.data.IDhApiFullDataSource;
import dev.galvimex.bettercubicchunks.api.LodSurfaceSource;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;
import dev.galvimex.bettercubicchunks.server.gen.CubeGenWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;

public final class BccCubicDhWorldGenerator implements IDhApiCubicWorldGenerator {
    /**
     * Chunks read around the requested area on each side, from the {@code bcc.dhSourceRing}
     * property, clamped to 0..2.
     */
    private static final int SOURCE_RING = Math.max(0, Math.min(2, Integer.getInteger("bcc.dhSourceRing", 1)));
    private final ServerLevel level;
    private final BlockState lodFill;
    private final BlockState air = Blocks.AIR.defaultBlockState();
    private final int levelMax;
    @Nullable
    private final LodSurfaceSource surfaceSource;
    /**
     * Weak keys let an entry go once its level is no longer referenced elsewhere.
     */
    private static final Map<ServerLevel, BccCubicDhWorldGenerator> ACTIVE = new WeakHashMap<>();
    private final AtomicLong cacheEpoch = new AtomicLong();

    /** One DH section being generated: chunk origin, vertical range, LOD position, detail level and width in points. */
    private record Section(
        int chunkMinX,
        int chunkMinZ,
        int minY,
        int maxY,
        int lodX,
        int lodZ,
        byte detail,
        int width
    ) {
        /** Blocks per point along each horizontal axis. */
        int stride() {
            // For example, detail 3 gives 8 blocks per point.
            return 1 << detail;
        }

        int minBlockX() {
            // Chunk to block by shift. For example, chunk -2 starts at block -32.
            return chunkMinX << 4;
        }

        int minBlockZ() {
            return chunkMinZ << 4;
        }
    }

    /**
     * One chunk column read for LOD encoding, with the cube window generated for it, if any.
     * {@code rockBelow} makes everything below the window read as solid fill.
     */
    private record ChunkColumn(
        ProtoChunk column,
        @Nullable CubeGenWindow window,
        boolean decorate,
        int @Nullable [] prelim, boolean rockBelow
    ) {
        ChunkColumn(ProtoChunk column, @Nullable CubeGenWindow window, boolean decorate, int @Nullable [] prelim) {
            this(column, window, decorate, prelim, false);
        }

        /** Whether the window holds generated blocks at this height. */
        boolean generated(int y) {
            return window != null && window.containsBlockY(y);
        }

        /** Whether this height lies below the window and is to be read as solid fill. */
        boolean rock(int y) {
            // Without a window nothing reads as fill.
            return rockBelow && window != null && y < window.getMinBuildHeight();
        }

        public @Nullable CubeGenWindow window() {
            return window;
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
        static final ServerAnswer NONE = new ServerAnswer(null, false, null);

        int @Nullable [] occlusionOf(int dx, int dz, int widthInChunks) {

            // Chunks are indexed dx + widthInChunks * dz, as in coming.
            return occlusion == null ? null : occlusion[dx + widthInChunks * dz];
        }
    }

    private final AtomicLong sourceChunkSections = new AtomicLong();
    private final AtomicLong sourceChunkEncodeNanos = new AtomicLong();
    private final int[] sourceChunkSectionsByDetail = new int[8];

    /** A square of chunk columns, {@code side} per side, starting at the given chunk, read under one cache epoch. */
    private record SourceArea(ChunkColumn[] columns, int side, int chunkMinX, int chunkMinZ, long epoch) {
        ChunkColumn at(int chunkX, int chunkZ) {
            // Row-major within the area. The chunk must lie inside the square, or the index is out
            // of range or wrong.
            return columns[(chunkX - chunkMinX) + side * (chunkZ - chunkMinZ)];
        }
    }

    /** Per-point source data for one section, indexed x + width * z. */
    private record SourceGrid(
        int[] ground, int[] water,
        Holder<Biome>[] biomes,
        BlockState[] tops,
        Boolean[] frozen,
        byte[] canopy, BlockState[] canopyBlocks,
        byte[] trunk, BlockState[] trunkBlocks,
        BlockState @Nullable [] covers,
        int[] skins,
        int[][] gaps, BlockState[][] gapBlocks, int[][] gapSky,
        int[][] layerTops, BlockState[][] layerBlocks,
        int[] topTints, int[][] gapTints, int[][] layerTints,
        boolean[][] gapWater,
        boolean @Nullable [] spans,
        BlockState @Nullable [] caps
    ) {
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
        int reopen = skyReopenGap();
        // Reads up to reopen blocks above the section, never past levelMax and never below maxY.
        // For example, maxY 64, reopen 8 and levelMax 320 give 72.
        int extendedTop = Math.max(section.maxY(), Math.min(levelMax, section.maxY() + reopen));
        if (section.detail() == 0) {
            List<ChunkColumn> made = new ArrayList<>(widthInChunks * widthInChunks);
            for (int dz = 0; dz < widthInChunks; dz++) {
                for (int dx = 0; dx < widthInChunks; dx++) {
                    // Chunks still to be generated are left out and their columns get no data
                    // points.
                    if (coming == null || !coming[dx + widthInChunks * dz]) {
                        made.add(area.at(section.chunkMinX() + dx, section.chunkMinZ() + dz));
                    }
                }
            }
            SectionLight light = sectionLight(section, made, widthInChunks, answer);
            // Pieces are 64 blocks, or four cubes, tall, and floorDiv rounds negatives down. For
            // example, minY -64 and minY -1 both give piece -1, where plain division would give 0
            // for -1.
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
                        // A section narrower than its chunks times 16 drops the columns past its
                        // width.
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
            // Reused for every point; each point refills all stride * stride entries before they
            // are read.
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
                    // The source grid is used only when water stands above ground and
                    // sourceOpenWater accepts the footprint. Otherwise the cells' blocks are
                    // merged.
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
        // The counters are a plain int array, so updates are made under its lock.
        synchronized (sourceChunkSectionsByDetail) {
            // Details above 7 all count in the last bucket.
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
        LightState light = LightState.open(15).shadeBelow(ground - 256);
        int n = cells.length;
        BlockState[] seen = new BlockState[n];
        int[] votes = new int[n];
        // Reads top down from the extended top, so runs are built from the highest block.
        int y = extendedTop - 1;
        while (y >= section.minY()) {
            // y & ~15 rounds down to the bottom of the cube holding y, also for negative heights,
            // clamped to the section floor. For example, y 37 gives 32 and y -5 gives -16; with
            // minY 0, y 5 gives 0.
            int cubeBottom = Math.max(section.minY(), y & ~15);
            int count = y - cubeBottom + 1;
            // A cube that is air in every cell, or fill in every cell, is emitted as one run.
            boolean allAir = true, allRock = true;
            // Stops scanning once neither uniform case can still hold.
            for (int k = 0; k < n && (allAir || allRock); k++) {
                ChunkColumn cell = cells[k];
                if (cell.generated(y)) {
                    allRock = false;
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
                // The whole cube was handled in one run, so continue from the cube below.
                y = cubeBottom - 1;
                continue;
            }
            if (allRock) {
                light.emitSolid(runs, lodFill, biome, count);
                y = cubeBottom - 1;
                continue;
            }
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
                        // Cells are laid out dx + stride * dz, so k % stride and k / stride
                        // recover the block offset within the point.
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
                    // Block states are shared instances, so identity comparison finds equal
                    // states.
                    for (j = 0; j < kinds && seen[j] != state; j++) {
                    }
                    // Each cell adds at most one kind, so kinds never exceeds n and fits seen and
                    // votes.
                    if (j == kinds) {
                        seen[kinds] = state;
                        votes[kinds] = 0;
                        kinds++;
                    }
                    votes[j]++;
                }
                // No cell has a non-air block at this height, so it is emitted as air.
                if (kinds == 0) {
                    light.emitOpen(runs, air, biome, 1, reopen);
                } else {
                    int best = 0;
                    for (int j = 1; j < kinds; j++) {
                        // Strict comparison keeps the earlier-seen state on a tie, so the cell
                        // scanned first wins ties.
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
     * Built on first use. Two threads may each build one; the last write is kept and each caller
     * uses the container it got.
     */
    private volatile PalettedContainer<BlockState> rockStates;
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
        // Each piece holds four cubes. For example, piece 2 starts at cube 8.
        int firstCubeY = pieceY * 4;
        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();
        PalettedContainer<BlockState>[] states = new PalettedContainer[4];
        PalettedContainerRO<Holder<Biome>>[] biomeLayers = new PalettedContainerRO[4];
        DataLayer[] sky = new DataLayer[4];
        DataLayer[] block = new DataLayer[4];
        for (int c = 0; c < 4; c++) {
            int sectionY = firstCubeY + c;
            // Air-only cubes pass null states.
            if (window.containsSectionY(sectionY)) {
                LevelChunkSection cube = raw[chunk.getSectionIndexFromSectionY(sectionY)];
                states[c] = cube.hasOnlyAir() ? null : cube.getStates();
                biomeLayers[c] = cube.getBiomes();
            } else {
                // Outside the window: fill below it when the column is rock there, and borrow the nearest biomes.
                boolean below = sectionY < window.minSectionY();
                states[c] = below && column.rockBelow() ? rockStates() : null;
                // Biomes come from the nearest cube inside the window: the lowest one below it,
                // the highest one above it.
                biomeLayers[c] = raw[chunk.getSectionIndexFromSectionY(below ? window.minSectionY()
                    : window.maxSectionY())].getBiomes();
            }
            DataLayer skyLayer = new DataLayer();
            DataLayer blockLayer = new DataLayer();
            int baseY = sectionY << 4;
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        int skyLight = light.skyAt(minX + x, baseY + y, minZ + z);
                        // A fresh layer already holds zeros, so only lit entries are written.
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
        byte[] skyAbove = new byte[256];
        byte[] blockAbove = new byte[256];
        // First block height above the four cubes. For example, piece -1 starts at cube -4, so
        // aboveY is 0.
        int aboveY = (firstCubeY + 4) * 16;
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                skyAbove[x + 16 * z] = (byte) light.skyAt(minX + x, aboveY, minZ + z);
            }
        }
        // Where no sky light reaches the top of the piece but the surface is less than a piece above it,
        // the 4x4 area around that point is marked as lit by the sky.
        byte[] skyNear = null;
        for (int quartZ = 0; quartZ < 4; quartZ++) {
            for (int quartX = 0; quartX < 4; quartX++) {
                // Each 4x4 area is sampled at its centre block, offset 2 from its corner.
                int px = quartX * 4 + 2;
                int pz = quartZ * 4 + 2;
                if (skyAbove[px + 16 * pz] == 0) {
                    // The heightmap gives the top block's height; +1 is the first height above it.
                    int surface = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, px, pz) + 1;
                    // Within 64 blocks above the piece top. For example, aboveY 0 accepts surfaces
                    // up to 63.
                    if (surface <= aboveY + 64 - 1) {
                        // Stays null when no area needs it.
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
        // WeakHashMap is not thread-safe, so reads share the lock with writes.
        synchronized (ACTIVE) {
            generator = ACTIVE.get(level);
        }
        return generator;
    }

    private final AtomicLong aheadEpoch = new AtomicLong();

    /**
     * Builds the lookahead tile for the 8x8 chunks starting at the given chunk. Returns null when a
     * preliminary range is missing or the cache changed while reading.
     */
    @Nullable
    AheadTile makeAhead(int chunkMinX, int chunkMinZ) {
        if (surfaceSource == null) {
            return AheadTile.EMPTY;
        }
        int widthInChunks = 8;
        int ring = SOURCE_RING;
        // The 8x8 tile plus a ring on each side. For example, ring 1 gives side 10 and 100 ranges.
        int side = widthInChunks + 2 * ring;
        int x0 = chunkMinX - ring;
        int z0 = chunkMinZ - ring;
        int[][] ranges = new int[side * side][];
        boolean openWater = true;
        for (int dz = 0; dz < side; dz++) {
            for (int dx = 0; dx < side; dx++) {
                int[] range = prelimRange(x0 + dx, z0 + dz);
                if (range == null) {
                    // One missing range drops the whole tile.
                    return null;
                }
                ranges[dx + side * dz] = range;
                // The tile counts as open water only when every range has a third entry of at
                // least 4.
                openWater &= range.length > 2 && range[2] >= 4;
            }
        }
        if (openWater) {
            return AheadTile.EMPTY;
        }
        // The epoch is read before and checked after the area is built. A change means the reads
        // may mix cache states, so the tile is discarded.
        long epoch = cacheEpoch.get();
        AheadTile.Builder builder = new AheadTile.Builder();
        SourceArea area = makeSourceArea(x0, z0, side, ranges, epoch, builder, ring);
        if (cacheEpoch.get() != epoch) {
            return null;
        }
        long start = System.nanoTime();
        // Only the inner 8x8 chunks are recorded; the ring is read but not recorded.
        for (int dz = 0; dz < widthInChunks; dz++) {
            for (int dx = 0; dx < widthInChunks; dx++) {
                recordStanding(area, area.at(chunkMinX + dx, chunkMinZ + dz), dx, dz, builder);
            }
        }
        byte[][] memory = null;
        // Memory covers the ring too, indexed dx + side * dz.
        for (int dz = 0; dz < side; dz++) {
            for (int dx = 0; dx < side; dx++) {
                byte[] kept = surfaceSource.lodAheadMemory(level, x0 + dx, z0 + dz);
                if (kept != null) {
                    // Allocated only once some chunk has memory, so the tile is not told to
                    // remember anything when none does.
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
                // The tile is 8 chunks, or 128 blocks, wide, so rows step by 128 (<< 7) and i runs
                // 0..16383. For example, tile chunk (2, 1) with x 3, z 4 gives (16 + 4) * 128 + 32
                // + 3 = 2595.
                int i = (((tileChunkZ << 4) + z) << 7) + (tileChunkX << 4) + x;
                int floor = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z) + 1;
                // Wet when the world surface lies above the floor, so non-air blocks that the
                // ocean-floor heightmap skips sit on it.
                builder.floor[i] = floor; builder.wet[i] = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) + 1 > floor;
                // No floor block is recorded when the floor is outside the window or there is no
                // window.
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
                // Relies on recordGround having filled floor, wet and topBefore for this index
                // first.
                if (builder.wet[i]) {
                    continue;
                }
                int floor = builder.floor[i];
                if (!window.containsBlockY(floor - 1)) {
                    continue;
                }
                BlockState under = raw[chunk.getSectionIndex(floor - 1)].getBlockState(x, (floor - 1) & 15, z);
                // Only a different, solid, non-fluid block replacing a known floor block counts as
                // changed ground.
                if (
                    under != builder.topBefore[i] && !under.isAir()
                        && under.getFluidState().isEmpty() && builder.topBefore[i] != null
                        && under.getBlock() != builder.topBefore[i].getBlock()
                ) {
                    builder.groundIs(i, under);
                }
                BlockState top = null;
                int topY = floor - 1;
                for (int y = windowTop; y >= floor; y--) {
                    LevelChunkSection cube = raw[chunk.getSectionIndex(y)];
                    if (cube.hasOnlyAir()) {
                        // Jumping to the cube's bottom lets the loop's y-- land on the top block
                        // of the cube below. For example, y 47 becomes 32 and then 31, so the rest
                        // of an air-only cube is skipped.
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
                // A slight top above the floor is looked through for the first non-slight block
                // below it. The slight block becomes the cap.
                if (top != null && topY > floor && AheadTile.slight(top)) {
                    for (int y = topY - 1; y >= floor; y--) {
                        BlockState state = unshelled(
                            area, raw, chunk, raw[chunk.getSectionIndex(y)].getBlockState(x, y & 15, z),
                            baseX + x, y, baseZ + z
                        );
                        // Air or fluid below ends the search and leaves no cap.
                        if (state.isAir() || !state.getFluidState().isEmpty()) {
                            break;
                        }
                        if (!AheadTile.slight(state)) {
                            cap = top; top = state; topY = y;
                            break;
                        }
                    }
                }
                // Columns with nothing on them, or with a fluid on top, record nothing standing.
                if (top == null || !top.getFluidState().isEmpty()) {
                    continue;
                }
                BlockState foot = unshelled(
                    area, raw, chunk, raw[chunk.getSectionIndex(floor)].getBlockState(x, floor & 15, z),
                    baseX + x, floor, baseZ + z
                );
                int from = 0;
                BlockState trunk = null;
                // A trunk is looked for only when the foot block differs from the top.
                if (foot.getBlock() != top.getBlock()) {
                    trunk = !foot.isAir() && foot.getFluidState().isEmpty() && !AheadTile.slight(foot)
                        ? foot : null;
                    // from defaults to the full height below the top. It becomes the first height
                    // above the floor where the top's block appears. For example, floor 64, topY
                    // 70 and the top block at 67 give 3.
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
                // The height counts from the floor to the top inclusive. For example, floor 64 and
                // topY 70 give 7.
                builder.stands(i, topY - floor + 1, from, top, trunk, cap);
            }
        }
    }

}
