package dev.galvimex.bettercubicchunks.compat.dh.cubic;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGenerationStep;
import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiCubicWorldGenerator;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.cubic.DhApiCubic;
import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;
import com.seibel.distanthorizons.api.objects.data.IDhApiFullDataSource;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.api.LodSurfaceSource;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Builds DH cubic LOD columns from LodSurfaceSource samples, caching one sample grid per detail
 * level and LOD position so that sections sharing a key reuse it.
 */
public final class BccCubicDhWorldGenerator implements IDhApiCubicWorldGenerator {
    private final ServerLevel level;
    private final IDhApiLevelWrapper levelWrapper;
    private final Registry<Biome> biomes;
    private final BlockState lodFill;
    private final BlockState waterState;
    private final BlockState air = Blocks.AIR.defaultBlockState();
    private final Holder<Biome> defaultBiome;
    private final int levelMax;
    @Nullable
    private final LodSurfaceSource surfaceSource;
    /** Grids currently being built, so concurrent requests for the same key share one build. */
    private final Map<SurfaceKey, CompletableFuture<SourceGrid>> sourceGridsInTheMaking = new ConcurrentHashMap<>();
    /** Access-ordered cache of built grids, keeping the 384 most recently used. */
    private final Map<SurfaceKey, SourceGrid> sourceGrids = new LinkedHashMap<SurfaceKey, SourceGrid>(64, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<SurfaceKey, SourceGrid> eldest) {
            // The map is access-ordered, so this evicts the least recently read grid once a 385th
            // entry is added.
            return size() > 384;
        }
    };
    /**
     * Builds read this before and after sampling; a different value afterwards means the grid may
     * be stale and is rebuilt.
     */
    private final AtomicLong cacheEpoch = new AtomicLong();

    /**
     * Chunk coordinates become block coordinates through << 4. stride is 1 << detail, so detail 2
     * with width 16 covers 16 * 4 = 64 blocks per side.
     */
    private record Section(int chunkMinX, int chunkMinZ, int minY, int maxY, int lodX, int lodZ, byte detail, int width) {
        int stride() {
            return 1 << detail;
        }

        int minBlockX() {
            return chunkMinX << 4;
        }

        int minBlockZ() {
            return chunkMinZ << 4;
        }
    }

    /**
     * Compared like cacheEpoch, but only for sections of detail 3 or less, which read
     * pre-generated tiles.
     */
    private final AtomicLong aheadEpoch = new AtomicLong();

    private record SurfaceKey(byte detail, int x, int z) {
    }

    private record SourceGrid(
        int[] ground,
        int[] water,
        Holder<Biome>[] biomes,
        BlockState[] tops,
        Boolean[] frozen,
        byte[] canopy,
        BlockState[] canopyBlocks,
        byte[] trunk,
        BlockState[] trunkBlocks,
        BlockState @Nullable [] covers,
        int[] skins,
        int[][] gaps,
        BlockState[][] gapBlocks,
        int[][] gapSky,
        int[][] layerTops,
        BlockState[][] layerBlocks,
        int[] topTints,
        int[][] gapTints,
        int[][] layerTints,
        boolean[][] gapWater,
        boolean @Nullable [] spans,
        BlockState @Nullable [] caps
    ) {
    }

    /**
     * Samples a chunk on a coarse 3x3 grid and returns {lowest ground, highest ground or water,
     * smallest water depth}, or null when the source cannot answer one of the samples.
     */
    private int @Nullable [] sourceRange(int chunkX, int chunkZ) {
        // Samples the block offsets 0, 8 and 15 on each axis, since 16 is clamped to 15, all at
        // detail 0. OR-ing the offset works because chunkX << 4 has its low four bits clear, also
        // for negative chunks.
        LodSurfaceSource.Column column = new LodSurfaceSource.Column();
        int lowest = Integer.MAX_VALUE;
        int highest = Integer.MIN_VALUE;
        int shallowest = Integer.MAX_VALUE;
        for (int x = 0; x <= 16; x += 8) {
            for (int z = 0; z <= 16; z += 8) {
                if (!this.surfaceSource.lodColumn(chunkX << 4 | Math.min(x, 15), chunkZ << 4 | Math.min(z, 15), 0, column)) return null;
                lowest = Math.min(lowest, column.ground);
                highest = Math.max(highest, Math.max(column.ground, column.water));
                // A dry column counts as depth 0, so any dry sample makes the shallowest depth 0.
                shallowest = Math.min(shallowest, Math.max(0, column.water - column.ground));
            }
        }
        return new int[]{lowest, highest, shallowest};
    }

    @Nullable
    private SourceGrid sourceGrid(Section section) {
        SurfaceKey key = new SurfaceKey(section.detail(), section.lodX(), section.lodZ());
        // An access-ordered LinkedHashMap changes its order on get, so reads need the lock as well
        // as writes.
        synchronized (this.sourceGrids) {
            SourceGrid cached = this.sourceGrids.get(key);
            if (cached != null) return cached;
        }
        CompletableFuture<SourceGrid> mine = new CompletableFuture<>();
        // Only the request that registers its future builds. Later requests for the same key wait
        // on that build instead of sampling again.
        CompletableFuture<SourceGrid> first = this.sourceGridsInTheMaking.putIfAbsent(key, mine);
        // This may return null if the builder failed, because a failed build completes its future
        // with null rather than the exception.
        if (first != null) return first.join();
        try {
            SourceGrid grid = null;
            // After four unsettled attempts the last grid is still returned, but it was removed
            // from the cache so the next request rebuilds it.
            for (int attempt = 0; attempt < 4; attempt++) {
                // Epochs are read before building so that a change during the build is detected.
                long epoch = this.cacheEpoch.get();
                long sourceEpoch = this.surfaceSource.lodEpoch();
                // Only detailed sections read pre-generated tiles, so only they depend on the tile epoch.
                boolean readsTiles = section.detail() <= 3;
                long ahead = this.aheadEpoch.get();
                grid = this.askSourceGrid(section, key);
                // A grid counts as current only if every epoch it depends on is unchanged. A null
                // grid also ends the loop this way.
                if (this.surfaceSource.lodEpoch() == sourceEpoch && this.cacheEpoch.get() == epoch && (!readsTiles || this.aheadEpoch.get() == ahead)) break;
                // Something changed while building: drop the stale grid and try again.
                synchronized (this.sourceGrids) {
                    this.sourceGrids.remove(key);
                }
            }
            mine.complete(grid);
            return grid;
        } catch (RuntimeException | Error exception) {
            // Waiting requests get null here, while this caller still sees the exception.
            mine.complete(null);
            throw exception;
        } finally {
            // The two-argument remove only drops this build's own future, never one registered by
            // a later build.
            this.sourceGridsInTheMaking.remove(key, mine);
        }
    }

    /** Requests the per-column samples a section is built from; see {@link #sourceGrid(Section)}. */
    @Nullable
    private SourceGrid askSourceGrid(Section section, SurfaceKey key) {
        int width = section.width();
        int stride = section.stride();
        // Every per-column array is indexed x + width * z.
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
        DhCubicPregen ahead = section.detail() <= 3 ? DhCubicPregen.of(this.level) : null;
        boolean[] spans = ahead == null ? null : new boolean[width * width];
        BlockState[] caps = null;
        // Long.MIN_VALUE means no tile is loaded yet. The inner loop walks z, so neighbouring
        // columns usually reuse the same tile without another lookup.
        long aheadKey = Long.MIN_VALUE;
        AheadTile aheadTile = null;
        LodSurfaceSource.Column column = new LodSurfaceSource.Column();
        // Prefetching is only a hint; the per-column requests below still work without it.
        try {
            this.surfaceSource.lodPrefetch(section.minBlockX(), section.minBlockZ(), section.minBlockX() + width * stride - 1, section.minBlockZ() + width * stride - 1, section.detail());
        } catch (RuntimeException ignored) {
        }
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < width; z++) {
                // The Column object is reused, so optional fields are reset. Otherwise a column
                // the source leaves partly unset would inherit the previous column's values.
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
                // Each cell is sampled at its centre. At stride 4 that is offsets 2, 6, 10 and so
                // on, and at stride 1 it is the block itself. One failed sample makes the whole
                // grid null, and a null grid is not cached.
                if (!this.surfaceSource.lodColumn(section.minBlockX() + x * stride + stride / 2, section.minBlockZ() + z * stride + stride / 2, section.detail(), column))
                    return null;
                int i = x + width * z;
                // Dry columns take extra detail from the pre-generated 128-block tile covering them.
                if (ahead != null && column.water <= column.ground) {
                    int blockX = section.minBlockX() + x * stride;
                    int blockZ = section.minBlockZ() + z * stride;
                    // Tiles are 128 blocks wide. For example, block -5 lies in tile -1 at local
                    // offset -5 & 127 = 123.
                    long tileKey = ChunkPos.asLong(blockX >> 7, blockZ >> 7);
                    if (tileKey != aheadKey) {
                        aheadKey = tileKey;
                        aheadTile = ahead.tile(blockX >> 7, blockZ >> 7);
                    }
                    if (aheadTile != null) {
                        aheadTile.apply(blockX & 127, blockZ & 127, stride, column);
                        // spans stays false for columns without a tile.
                        spans[i] = column.canopySpans;
                    }
                }
                if (column.canopyCap != null && column.canopyBlock != null && column.canopy > 0) {
                    // caps is allocated only once some column has a cap.
                    if (caps == null) caps = new BlockState[width * width];
                    caps[i] = column.canopyCap;
                }
                ground[i] = column.ground;
                // Stored water is never below ground, so water > ground later means the column is
                // wet.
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
                if (column.canopyBlock != null && column.canopy > 0) {
                    // The value is clamped so it fits a byte without wrapping.
                    canopy[i] = (byte) Math.min(127, column.canopy);
                    canopyBlocks[i] = column.canopyBlock;
                    trunk[i] = (byte) Math.max(0, Math.min(127, column.trunk));
                    trunkBlocks[i] = column.trunkBlock;
                } else if (covers != null) covers[i] = column.cover;
            }
        }
        SourceGrid grid = new SourceGrid(ground, water, biomeGrid, tops, frozen, canopy, canopyBlocks, trunk, trunkBlocks, covers, skins, gapsGrid, gapBlocksGrid, gapSkyGrid, layerTopsGrid, layerBlocksGrid, topTints, gapTintsGrid, layerTintsGrid, gapWaterGrid, spans, caps);
        synchronized (this.sourceGrids) {
            this.sourceGrids.put(key, grid);
        }
        return grid;
    }

    /** Asks DH to regenerate a section's area after a short delay. */
    private void requeueLater(Section section) {
        int x0 = section.chunkMinX() << 4;
        int z0 = section.chunkMinZ() << 4;
        // width << detail equals width * stride, so the regenerated area is exactly the section's
        // footprint.
        int blocks = section.width() << section.detail();
        // Failures are swallowed. Catching LinkageError also ignores an API method that is absent
        // at runtime.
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
        // Without a grid, the pooled data source is left untouched.
        if (grid == null) return;
        this.sourceColumns(section, pooled, grid, 0, section.width(), 0, section.width(), EDhApiWorldGenerationStep.SURFACE);
    }

    /** Parses an "x,z" block column to trace, or null when absent or malformed. */
    private static int @Nullable [] sourceTraceOf(@Nullable String value) {
        if (value == null) return null;
        // Whitespace around each number is trimmed, so " 100 , -20" gives {100, -20}. Any other
        // number of parts gives null.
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
        // The column reaches up to reopen blocks above the section, but never below maxY and never
        // past levelMax. For example, maxY 64, reopen 16 and levelMax 320 give 80.
        int extendedTop = Math.max(section.maxY(), Math.min(this.levelMax, section.maxY() + reopen));
        // Clamping keeps callers from indexing past the grid.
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
                    // One sampled column stands for a stride-by-stride square of blocks, so the
                    // traced block can fall anywhere inside it.
                    if (SOURCE_TRACE[0] >= bx && SOURCE_TRACE[0] < bx + stride && SOURCE_TRACE[1] >= bz && SOURCE_TRACE[1] < bz + stride) {
                        StringBuilder sb = new StringBuilder();
                        for (DhApiTerrainDataPoint point : points) {
                            // Point heights are relative to the section bottom, so minY is added
                            // back for the log.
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

    /**
     * The property is read once, when the class loads.
     */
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
        LightState light = LightState.open(15).shadeBelow(ground - 256);
        int y = extendedTop;
        boolean wet = water > ground;
        // Deep water is drawn at most 16 blocks deep.
        if (wet) ground = Math.max(ground, water - 16);
        int top = Math.min(ground, y);
        // When the surface is above the column's top, nothing is drawn above it and only the body
        // is described.
        boolean cut = ground > y;
        int floorSky;
        if (!cut && water > top) {
            int waterTop = Math.min(water, y);
            if (y > waterTop) light.emitOpen(out, air, biome, y - waterTop, reopen);
            int lit = light.open ? 15 : 0;
            int depth = waterTop - top;
            // A frozen flag from the source takes precedence over the biome temperature at the
            // water's top block.
            boolean ice = frozen != null ? frozen : !biome.value().warmEnoughToRain(new BlockPos(blockX, waterTop - 1, blockZ));
            // Frozen water deeper than one block keeps water under a single ice block.
            if (ice && depth >= 2) {
                out.add(Blocks.ICE.defaultBlockState(), biome, lit, 0, 1);
                // The water under the ice gets sky light 14 instead of 15 when the column is open
                // to the sky.
                out.add(waterState, biome, light.open ? 14 : 0, 0, depth - 1);
            } else {
                out.add(ice ? Blocks.ICE.defaultBlockState() : waterState, biome, lit, 0, depth);
            }
            floorSky = light.open ? floorLightUnderWater(lit, depth) : 0;
        } else {
            // Height available for trunk and leaves above the ground in this section.
            int room = cut || canopyBlock == null || wet || ground >= section.maxY() ? 0
                : spans ? ground + trunk + canopy > section.minY() ? trunk + canopy : 0
                : ground > section.minY() ? Math.max(0, section.maxY() - ground) : 0;
            int under = Math.max(0, Math.min(trunk, room));
            int leaves = Math.max(0, Math.min(canopy, room - under));
            // A trunk with no leaves above it is not drawn.
            if (leaves == 0) under = 0;
            // A one-block plant only stands on uncovered, unfrozen ground inside the section.
            int plant = cover != null && leaves == 0 && !cut && ground > section.minY() && ground < section.maxY() && !(frozen != null ? frozen : biome.value().coldEnoughToSnow(new BlockPos(blockX, Math.min(ground, this.levelMax - 1), blockZ))) ? 1 : 0;
            // Snow caps only sit on canopies in snowy places.
            boolean capped = leaves > 0 && canopyCap != null && (!canopyCap.is(Blocks.SNOW) || (frozen != null ? frozen : biome.value().coldEnoughToSnow(new BlockPos(blockX, Math.min(ground, this.levelMax - 1), blockZ))));
            // A capped canopy reaching the section top keeps its cap inside the section and moves
            // the leaves above it into overCap.
            int overCap = -1;
            // For example, top 60, trunk 2, leaves 5 and maxY 64 give overCap 3 and one leaf at
            // 62, with the cap at 63 and three leaves above. If the trunk reaches maxY - 1, there
            // is no room and the cap is dropped.
            if (capped && top + under + leaves >= section.maxY()) {
                if (top + under < section.maxY() - 1) {
                    overCap = top + under + leaves - section.maxY();
                    leaves -= overCap + 1;
                } else capped = false;
            }
            int standing = under + leaves + plant + (overCap >= 0 ? overCap + 1 : capped ? 1 : 0);
            // A cap above the column's top cannot be drawn, so it is dropped from the standing
            // height too.
            if (overCap < 0 && capped && y < top + standing) {
                capped = false;
                standing--;
            }
            if (y > top + standing) light.emitOpen(out, air, biome, y - top - standing, reopen);
            floorSky = light.open ? 15 : 0;
            // Leaves above the cap are cut off at the column's top.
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
            boolean skinned = skinGiven >= 0 && ground - section.minY() <= skinGiven;
            BlockState fill = wall || skinned ? topBlock : this.lodFill;
            boolean surfaceHere = !cut && !wet && ground <= section.maxY();
            // Fill under a surface inside the section keeps at least light 1.
            int fillSky = wall ? 15 : surfaceHere ? Math.max(1, floorSky) : 0;
            int fillTint = fill == topBlock && givenTop != null ? topTint : -1;
            if (cut) {
                describeBody(out, top, bottom, fill, fillTint, top, fill, fillTint, fillSky, biome, gaps, gapBlocks, gapSky, gapTints, gapWater, layerTops, layerBlocks, layerTints);
            } else {
                out.add(topBlock, givenTop != null ? topTint : -1, biome, floorSky, topBlock.getLightEmission(), 1);
                // The skin depth defaults to max(3, 2 * stride), for example 8 at stride 4, and
                // never exceeds the height left above the bottom. A wall uses 0 because its fill
                // is already the top block.
                int skin = wall ? 0 : Math.min(top - 1 - bottom, skinGiven >= 0 ? skinGiven : Math.max(3, 2 * section.stride()));
                describeBody(out, top - 1, bottom, topBlock, givenTop != null ? topTint : -1, top - 1 - skin, fill, fillTint, fillSky, biome, gaps, gapBlocks, gapSky, gapTints, gapWater, layerTops, layerBlocks, layerTints);
            }
        }
        return out.finish();
    }

}
