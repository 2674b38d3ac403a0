package dev.galvimex.bettercubicchunks.compat.dh.cubic;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGenerationStep;
import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiCubicWorldGenerator;
import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;
import com.seibel.distanthorizons.api.objects.data.IDhApiFullDataSource;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.api.GenerationDeferredException;
import dev.galvimex.bettercubicchunks.api.LodSurfaceSource;
import dev.galvimex.bettercubicchunks.chunk.CubicHeightAccessor;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;
import dev.galvimex.bettercubicchunks.config.BccConfig;
import dev.galvimex.bettercubicchunks.core.CubicStats;
import dev.galvimex.bettercubicchunks.server.CubeApplier;
import dev.galvimex.bettercubicchunks.server.gen.CubeGenResult;
import dev.galvimex.bettercubicchunks.server.gen.CubeGenWindow;
import dev.galvimex.bettercubicchunks.server.gen.CubeGenerator;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;

public final class BccCubicDhWorldGenerator implements IDhApiCubicWorldGenerator {
    /**
     * Whether LOD columns near the surface get the decoration pass; turned off
     * with {@code -Dbcc.dhDecorate=false}.
     */
    private static final boolean DECORATE_LODS = !"false".equals(System.getProperty("bcc.dhDecorate"));

    /**
     * This is shared by every instance, so one decoration failure is logged per process.
     */
    private static final AtomicBoolean DECORATE_FAILURE_LOGGED = new AtomicBoolean();

    private final ServerLevel level;

    private final CubeGenerator generator;

    private final Registry<Biome> biomes;

    private final int seaLevel;

    private final int cellHeight;

    private final int cellWidth;

    private final int terrainMin;

    private final int terrainMax;

    private final int skyMin;

    private final int skyMax;

    private final boolean hasBand;

    @Nullable
    private final DensityFunction finalDensity;

    @Nullable
    private final LodSurfaceSource surfaceSource;

    /**
     * One source column for a section request. {@link #window()} is null for
     * a column that was left as air.
     */
    private record ChunkColumn(ProtoChunk column, @Nullable CubeGenWindow window, boolean decorate,
                               int @Nullable [] prelim, boolean rockBelow) {
        /**
         * Columns built this way are never marked as rock below.
         */
        ChunkColumn(ProtoChunk column, @Nullable CubeGenWindow window, boolean decorate, int @Nullable[] prelim) {
            this(column, window, decorate, prelim, false);
        }

        /** Whether block Y {@code y} lies inside the generated window. */
        boolean generated(int y) {
            return window != null && window.containsBlockY(y);
        }

        /** True for a block Y below the generated window when the column is marked as rock below. */
        boolean rock(int y) {
            // Rock is reported only below the window, never inside it or above it.
            return rockBelow && window != null && y < window.getMinBuildHeight();
        }

        @Nullable
        public CubeGenWindow window() {
            return window;
        }
    }

    /** Returned in place of a column whose source generation was deferred. */
    private static final ChunkColumn DEFERRED = new ChunkColumn(null, null, false, null);

    /** Bounded (LRU) cache of preliminary surface ranges per chunk. */
    private final Map<Long, int[]> prelimByChunk = new LinkedHashMap<>(256, 0.75f, true) {
        // With access order, an entry is evicted only after it has gone unread the longest, once
        // the map grows past 8192 chunks.
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, int[]> eldest) {
            return size() > 8192;
        }
    };

    /** Sentinel cached for a chunk that has no preliminary surface range. */
    private static final int[] NO_PRELIM = new int[0];

    private record Section(int chunkMinX, int chunkMinZ, int minY, int maxY, int lodX, int lodZ, byte detail, int width) {
        /**
         * A detail of 0 gives one block per data column, and a detail of 2 gives four.
         */
        int stride() {
            return 1 << detail;
        }

        /**
         * This turns a chunk index into a block coordinate: chunk 3 starts at block 48, and chunk
         * -2 starts at block -32.
         */
        int minBlockX() {
            return chunkMinX << 4;
        }

        int minBlockZ() {
            return chunkMinZ << 4;
        }
    }

    /** Cube range, within {@code minCubeY..maxCubeY}, holding the first free block of the sampled
     *  ocean-floor and world-surface heights; null if none falls in it. */
    private static int @Nullable[] sourceOwnerRun(ChunkColumn column, int minCubeY, int maxCubeY) {
        ProtoChunk source = column.column();
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (Heightmap.Types type : new Heightmap.Types[]{Heightmap.Types.OCEAN_FLOOR, Heightmap.Types.WORLD_SURFACE}) {
            // Steps of 3 sample x and z at 0, 3, 6, 9, 12 and 15, which is 36 points per heightmap
            // type.
            for (int x = 0; x < 16; x += 3) {
                for (int z = 0; z < 16; z += 3) {
                    // Addition binds before the shift, so this is the cube of the first free
                    // block. A height of 63 gives (63 + 1) >> 4 = 4.
                    int cube = source.getHeight(type, x, z) + 1 >> 4;
                    if (cube >= minCubeY && cube <= maxCubeY) {
                        min = Math.min(min, cube);
                        max = Math.max(max, cube);
                    }
                }
            }
        }
        // min stays above max only when no sample fell in the cube range.
        return min > max ? null : new int[]{min, max};
    }

    private static void applySourceDecoration(ProtoChunk column, CubeGenResult.ColumnDelta delta) {
        ICubicColumn cubic = (ICubicColumn) column;
        Heightmap[] maps = new Heightmap[Heightmap.Types.values().length];
        int count = 0;
        for (Heightmap.Types type : Heightmap.Types.values()) {
            // Only heightmaps that are already primed are updated; the rest stay unprimed.
            if (column.hasPrimedHeightmap(type)) {
                maps[count++] = column.getOrCreateHeightmapUnprimed(type);
            }
        }
        for (Int2ObjectMap.Entry<CubeGenResult.SectionDelta> entry : delta.sections.int2ObjectEntrySet()) {
            // Only Diff deltas are written here; Replace entries are skipped.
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
                section.setBlockState(x, y, z, state, false);
                for (int m = 0; m < count; m++) {
                    // Heightmaps take section-relative x and z but an absolute y.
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
            return true;
        }
        LevelChunkSection[] raw = ((ICubicColumn) column.column()).bcc$rawSections();
        // The scan never goes below the window, so an air check below it is not made.
        int from = Math.max(floor, window.getMinBuildHeight());
        for (int y = window.getMaxBuildHeight() - 1; y >= from; y--) {
            LevelChunkSection cube = raw[column.column().getSectionIndex(y)];
            if (cube.hasOnlyAir()) {
                // skip the rest of an all-air cube
                y &= ~15;
            } else if (!cube.getBlockState(x, y & 15, z).isAir()) {
                return false;
            }
        }
        int top = floor - 1;
        // When the block under floor is outside the window, the column counts as open water.
        if (!window.containsBlockY(top)) {
            return true;
        }
        LevelChunkSection cube = raw[column.column().getSectionIndex(top)];
        // An all-air cube can hold no fluid, so its block state is not read.
        return !cube.hasOnlyAir() && !cube.getBlockState(x, top & 15, z).getFluidState().isEmpty();
    }

    /** Open water only if every cell of the LOD column is open water. */
    private static boolean sourceOpenWater(ChunkColumn[] cells, int baseX, int baseZ, int stride, int floor) {
        for (int k = 0; k < cells.length; k++) {
            // This reads as (baseX + k % stride) & 15, with cells in rows of stride. For k 5 and
            // stride 4 the offsets are x + 1, z + 1, wrapped into 0..15.
            if (!sourceOpenWater(cells[k], baseX + k % stride & 15, baseZ + k / stride & 15, floor)) {
                return false;
            }
        }
        return true;
    }

    private static int airColumns(List<ChunkColumn> cells) {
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
            boolean inGap = skyMin < skyMax && section.minY() < skyMax && section.maxY() > skyMin;
            boolean desert = section.minY() < terrainMin;
            boolean inBand = section.minY() < terrainMax && section.maxY() > terrainMin;
            boolean belt = prelim != null && section.minY() >= prelim[1] + 256;
            // Generation is skipped, leaving a window-less air column, unless the section touches
            // the sky gap, starts below terrainMin, or lies in the band and not 256 or more blocks
            // above the surface range.
            if (!inGap && !desert && (!inBand || belt)) {
                return new ChunkColumn(column, null, false, prelim);
            }

            // With no surface range known, every band section counts as near the surface.
            boolean nearSurface = inBand
                    && (prelim == null || section.minY() < prelim[1] + 256 && section.maxY() > prelim[0] - 192);
            boolean decorate = DECORATE_LODS && nearSurface;
            int minCube = section.minY() >> 4;
            // maxY is exclusive. Y 0..64 gives cubes 0..3, and minY -16 gives cube -1 because the
            // shift floors.
            int maxCube = (section.maxY() - 1) >> 4;
            if (decorate) {
                // one extra cube each way for the decoration pass
                minCube--;
                maxCube++;
            }

            CubeGenWindow window = new CubeGenWindow(minCube, maxCube).clampTo(level);
            // The air shortcut applies only when the window starts at or above both sea level and
            // 21 blocks over the surface range, and density finds nothing solid.
            if (prelim != null && (window.minSectionY() << 4) >= Math.max(seaLevel, prelim[1] + 21)
                    && isAir(chunkX, chunkZ, window)) {
                CubicStats.DH_AIR.incrementAndGet();
                return new ChunkColumn(column, null, false, prelim);
            }

            // NOISE must be applied before TERRAIN, because each stage runs on the column as the
            // previous one left it.
            runStage(column, CubeGenerator.Stage.NOISE, window);
            runStage(column, CubeGenerator.Stage.TERRAIN, window);
            learnSurfaceBlocks(column, window, prelim, 5);
            return new ChunkColumn(column, window, decorate, prelim);
        } catch (Exception ex) {
            // A deferral returns DEFERRED, not null, so callers can tell a retry from a failure.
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
        // Without a density function, air cannot be proven, so the window is always generated.
        if (finalDensity == null) {
            return false;
        }
        int minBlockX = chunkX << 4;
        int minBlockZ = chunkZ << 4;
        int firstY = window.minSectionY() << 4;
        // The bounds and the <= loops include both faces. With a cellWidth of 4, x takes 0, 4, 8,
        // 12 and 16, so the neighbouring chunk's edge is sampled too.
        int lastY = (window.maxSectionY() + 1) << 4;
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
        // No range can be produced without a surface source unless the terrain band is enabled and
        // non-empty.
        if (surfaceSource == null && (!hasBand || terrainMin >= terrainMax)) {
            return null;
        }
        long key = ChunkPos.asLong(chunkX, chunkZ);
        int[] range;
        // The map keeps access order, so even get() reorders entries and must hold the same lock
        // as put().
        synchronized (prelimByChunk) {
            range = prelimByChunk.get(key);
        }
        // The range is computed outside the lock, so two threads may compute the same chunk; the
        // later put simply replaces an equal result.
        if (range == null) {
            int[] computed;
            if (surfaceSource != null) {
                computed = sourceRange(chunkX, chunkZ);
            } else {
                // The caller's column is reused as the probe when there is one, so no second
                // ProtoChunk is built.
                ProtoChunk probe = column != null ? column
                        : new ProtoChunk(new ChunkPos(chunkX, chunkZ), UpgradeData.EMPTY, level, biomes, null);
                computed = generator.preliminarySurfaceRange(probe, terrainMin >> 4);
            }
            // A miss is cached as NO_PRELIM so it is not computed again; the identity check below
            // turns it back into null.
            range = computed != null ? computed : NO_PRELIM;
            synchronized (prelimByChunk) {
                prelimByChunk.put(key, range);
            }
        }
        return range == NO_PRELIM ? null : range;
    }

    /** Runs one generation stage for one column and applies the column's own delta to it. */
    private void runStage(ProtoChunk column, CubeGenerator.Stage stage, CubeGenWindow window) {
        CubeGenerator.Prepared prepared = generator.prepare(stage, column, window, true);
        CubeGenResult result = generator.run(prepared);

        ICubicColumn cubic = (ICubicColumn) column;
        long key = column.getPos().toLong();
        for (CubeGenResult.ColumnDelta delta : result.deltas) {
            // A run may return deltas for neighbouring columns; only this column's own delta is
            // applied.
            if (delta.columnKey != key) {
                continue;
            }
            for (var entry : delta.sections.int2ObjectEntrySet()) {
                int index = entry.getIntKey();
                if (entry.getValue() instanceof CubeGenResult.Replace replace) {
                    LevelChunkSection section = replace.section();
                    // An all-air replacement is still installed, but heightmaps are not raised for
                    // it; a null section is ignored.
                    if (section == null || section.hasOnlyAir()) {
                        if (section != null) {
                            cubic.bcc$installSection(index, section);
                        }
                        continue;
                    }
                    cubic.bcc$installSection(index, section);
                    CubeApplier.raiseHeightmapsFromSection(column, index, column.getSectionYFromSectionIndex(index));
                } else if (entry.getValue() instanceof CubeGenResult.Diff diff) {
                    int baseY = column.getSectionYFromSectionIndex(index) << 4;
                    BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
                    for (int i = 0; i < diff.states().length; i++) {
                        short positions = diff.positions().getShort(i);
                        pos.set(column.getPos().getMinBlockX() + SectionPos.sectionRelativeX(positions),
                                baseY + SectionPos.sectionRelativeY(positions),
                                column.getPos().getMinBlockZ() + SectionPos.sectionRelativeZ(positions));
                        column.setBlockState(pos, diff.states()[i], false);
                    }
                }
            }
        }
    }

    /** Runs the decoration pass for the columns of a request that ask for it and
     *  applies each returned delta to its own column. */
    private void decorateRequest(List<ChunkColumn> cubes) {
        Long2ObjectOpenHashMap<ChunkAccess> byKey = new Long2ObjectOpenHashMap<>();
        List<ChunkColumn> targets = new ArrayList<>();
        for (ChunkColumn cube : cubes) {
            // Every column of the request is indexed, so decoration can write into neighbours and
            // not only into targets.
            byKey.put(cube.column().getPos().toLong(), cube.column());
            if (cube.decorate() && cube.window() != null) {
                targets.add(cube);
            }
        }
        if (targets.isEmpty()) {
            return;
        }

        // A single outside column, positioned at the first target, serves every target.
        OutsideColumn outside = new OutsideColumn(targets.get(0).column().getPos(), level, biomes);

        long start = System.nanoTime();
        int cubeStamps = 0;
        // decorate in z, then x order
        targets.sort(Comparator.<ChunkColumn>comparingInt(t -> t.column().getPos().z)
                .thenComparingInt(t -> t.column().getPos().x));
        for (ChunkColumn target : targets) {
            for (int cubeY : decoratedCubes(target)) {
                cubeStamps++;
                try {
                    CubeGenerator.Prepared prepared = generator.prepareDecorated(
                            target.column(), cubeY, byKey::get, outside);
                    CubeGenResult result = generator.run(prepared);
                    for (CubeGenResult.ColumnDelta delta : result.deltas) {
                        // Deltas for columns outside the request find no entry and are dropped.
                        if (byKey.get(delta.columnKey) instanceof ProtoChunk protoColumn) {
                            applyDecoration(protoColumn, delta);
                        }
                    }
                } catch (Exception ex) {
                    // Only the first failure in the process is logged; later failures skip their
                    // cube silently.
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
                    targets.size(), cubeStamps, (System.nanoTime() - start) / 1_000_000L);
        }
    }

    /** Stand-in for columns outside the request: it reports no sections. */
    private static final class OutsideColumn extends ProtoChunk {
        private static final LevelChunkSection[] NO_SECTIONS = new LevelChunkSection[0];

        OutsideColumn(ChunkPos pos, ServerLevel level, Registry<Biome> biomes) {
            super(pos, UpgradeData.EMPTY, CubicHeightAccessor.of(level, true), biomes, null);
        }

        @Override
        public LevelChunkSection[] getSections() {
            // getSections reports nothing, while getSection still indexes the inherited sections
            // array.
            return NO_SECTIONS;
        }

        @Override
        public LevelChunkSection getSection(int sectionIndex) {
            return sections[sectionIndex];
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
                    // The window's top cube is never picked, even when a surface lies in it.
                    if (window.containsBlockY(airY) && airY >> 4 < window.maxSectionY()) {
                        // BitSet indices cannot be negative, so cubes are stored relative to the
                        // window floor and shifted back when read.
                        cubeYs.set((airY >> 4) - floor);
                    }
                }
            }
        }
        // At most six cubes are kept, taken lowest first by nextSetBit.
        int count = Math.min(6, cubeYs.cardinality());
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
                short positions = diff.positions().getShort(i);
                section.setBlockState(SectionPos.sectionRelativeX(positions),
                        SectionPos.sectionRelativeY(positions), SectionPos.sectionRelativeZ(positions),
                        diff.states()[i], false);
            }
        }
    }

    /** Sky reopen gap in blocks: the vertical load distance in cubes times 16. */
    private static int skyReopenGap() {
        // A vertical load distance of 8 cubes gives a gap of 128 blocks.
        return BccConfig.get().verticalLoadDistance() * 16;
    }

    /** Encodes the data point columns of one chunk into the pooled data source. */
    private void encodeChunk(Section section, ChunkColumn cubeChunk, IDhApiFullDataSource pooled,
                             int relColumnX, int relColumnZ, int stride, int @Nullable[] roof, @Nullable SectionLight light) {
        int width = pooled.getWidthInDataColumns();
        int reopenGap = skyReopenGap();
        int[] probedGaps = new int[16];
        // Every slot starts at Integer.MIN_VALUE before roofGap sees it.
        Arrays.fill(probedGaps, Integer.MIN_VALUE);
        @Nullable Holder<Biome> fallbackBiome = fallbackBiome(section, cubeChunk);
        for (int cx = 0; cx < 16; cx += stride) {
            // Each data column covers stride blocks, so with stride 4, cx 8 maps to relColumnX +
            // 2.
            int dhCx = relColumnX + cx / stride;
            // Columns past the pooled source's width are left unwritten.
            if (dhCx >= width) {
                continue;
            }
            for (int cz = 0; cz < 16; cz += stride) {
                int dhCz = relColumnZ + cz / stride;
                if (dhCz >= width) {
                    continue;
                }
                List<DhApiTerrainDataPoint> points;
                // The lit path does not use the roof gap.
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
        // The biome is read at the clamped middle of the section. Y 0..64 samples Y 32.
        return cubeChunk.window() == null
                ? biomeAt(cubeChunk.column().getPos().getMiddleBlockX(),
                clampY((section.minY() + section.maxY()) / 2),
                cubeChunk.column().getPos().getMiddleBlockZ())
                : null;
    }

}
