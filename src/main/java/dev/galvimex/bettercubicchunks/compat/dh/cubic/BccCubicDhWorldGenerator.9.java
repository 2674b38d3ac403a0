package dev.galvimex.bettercubicchunks.compat.dh.cubic;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGenerationStep;
import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiCubicWorldGenerator;
import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;
import com.seibel.distanthorizons.api.objects.data.IDhApiFullDataSource;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;
import dev.galvimex.bettercubicchunks.server.gen.CubeGenWindow;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.DensityFunction;

import org.jetbrains.annotations.Nullable;

public final class BccCubicDhWorldGenerator implements IDhApiCubicWorldGenerator {

    private final BlockState lodFill;
    private final BlockState waterState;
    private final BlockState air = Blocks.AIR.defaultBlockState();
    /** Biome recorded on stretches that lie outside the section being described. */
    private final Holder<Biome> defaultBiome;
    private final int seaLevel;
    private final int levelMin;
    private final int levelMax;
    private final int terrainMin;
    private final int terrainMax;
    private final int skyMin;
    private final int skyMax;

    /** The level's density function; may be {@code null}. */
    @Nullable
    private final DensityFunction finalDensity;
    /** Batched density sampling over a section's grid; may be {@code null}. */
    @Nullable
    private final DensityRuns densityRuns;

    /**
     * Surface heights per (detail, lod column). The {@link LinkedHashMap} runs in access order, so
     * eviction drops the least recently used grid. Reads and writes are synchronized, but
     * {@link #surfaceGrid} checks and fills in two steps, so two callers may compute the same grid.
     */
    private final Map<SurfaceKey, int[]> surfaceGrids = new LinkedHashMap<>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<SurfaceKey, int[]> eldest) {
            // Keeps at most 384 grids; inserting the 385th drops the one read or written least
            // recently.
            return size() > 384;
        }
    };

    /** One LOD section: its chunk origin, vertical range, LOD position, detail level and column width. */
    private record Section(int chunkMinX, int chunkMinZ, int minY, int maxY, int lodX, int lodZ, byte detail, int width) {
        /**
         * Blocks per LOD column: detail 0 gives 1, detail 3 gives 8.
         */
        int stride() {
            return 1 << detail;
        }
    
        int minBlockX() {
            // Chunk to block coordinate: chunk 3 starts at block 48.
            return chunkMinX << 4;
        }
    
        int minBlockZ() {
            return chunkMinZ << 4;
        }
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
        while (yy > bottom) {
            // Find the next gap region below yy; regions wholly above it only set the block under them.
            int gapTop = Integer.MIN_VALUE, gapBottom = Integer.MIN_VALUE;
            while (gaps != null && 2 * k + 1 < gaps.length) {
                int t = gaps[2 * k], b = gaps[2 * k + 1];
                BlockState gb = gapBlocks != null && k < gapBlocks.length ? gapBlocks[k] : null;
                int gt = gb != null && gapTints != null && k < gapTints.length ? gapTints[k] : -1;
                int gs = gapSky != null && k < gapSky.length ? Math.max(0, Math.min(15, gapSky[k])) : 15;
                boolean gw = gapWater != null && k < gapWater.length && gapWater[k];
                k++;
                // A region wholly at or above yy was already passed. It only decides the block and
                // sky light of the floor under it. Water reduces that light by the region's depth.
                if (b >= yy) {
                    under = gb != null ? gb : fill;
                    underTint = gb != null ? gt : fillTint;
                    underSky = gw ? floorLightUnderWater(gs, t - b) : gs;
                    continue;
                }
                // The region is clipped to [bottom, yy]. If the clip is empty, gapHere is false
                // and the rest of the body down to bottom is one solid segment.
                gapTop = Math.min(t, yy);
                gapBottom = Math.max(b, bottom);
                below = gb;
                belowTint = gt;
                belowSky = gs;
                water = gw;
                break;
            }
            boolean gapHere = gapTop > gapBottom;
            int segEnd = gapHere ? gapTop : bottom;
            // under is set only after some gap was found above. The floor under a gap uses that
            // gap's block and light instead of the skin.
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
            // A gap without its own block leaves the plain fill as its floor.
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
        while (yy > to) {
            // Layer k covers down to layerTops[k + 1] (exclusive); the last layer reaches to.
            int y = yy - 1, segBottom;
            BlockState b;
            int tint;
            if (y > layerTops[0]) {
                // Above the first layer: the given block.
                b = block;
                tint = blockTint;
                // Example: layerTops {60, 55}, from 65, to 50. This adds 4 blocks (64..61) of the
                // given block, then 5 blocks of layer 0 (60..56), then 6 blocks of layer 1
                // (55..50).
                segBottom = Math.max(to, layerTops[0] + 1);
            } else {
                int k = 0;
                while (k + 1 < layerTops.length && layerTops[k + 1] >= y) {
                    k++;
                }
                BlockState lb = k < layerBlocks.length ? layerBlocks[k] : null;
                b = lb != null ? lb : block;
                // A missing layer block falls back to the given block and its tint.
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
    
    /** Key for {@link #surfaceGrids}. */
    private static record SurfaceKey(byte detail, int x, int z) {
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
        // The surface is only needed when the section or the extended walk overlaps the terrain
        // range.
        boolean terrain = terrainMin < terrainMax
                && section.minY() < terrainMax && extendedTop > terrainMin;
        if (terrain) {
            heights = surfaceGrid(section);
        }
        boolean probeCaverns = finalDensity != null && section.minY() < terrainMin;
        boolean probeSky = finalDensity != null
                && skyMin < skyMax && section.minY() < skyMax && extendedTop > skyMin;
        // Batched density runs only at the two finest detail levels.
        boolean grid = densityRuns != null && section.detail() <= 1;
        // Only checked when batched runs are used, because only then are buried columns described
        // by density alone.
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
                // Probes go only on even columns. Masking x0 and z0 down to even means a rectangle
                // starting on an odd column still gets the probe its 2x2 block shares. That probe
                // may sit one column left of or behind x0.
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
                // Matches the probe placement above: column (5, 3) reads the runs stored at (4,
                // 2).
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
            // One column without a known surface means the section is not treated as buried.
            if (height == Integer.MIN_VALUE) {
                return false;
            }
            lowest = Math.min(lowest, height);
        }
        // Example: a lowest surface of 100 makes any section with maxY at or below 36 buried.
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
            // Buried sections sample their whole height, clamped to the level, and skip the
            // terrain split.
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
            // Neither range sampled: every column gets null runs.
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
                // Concatenating below and then above keeps the pairs bottom-up, since the cavern
                // range lies under the sky range.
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
        // The cached array is handed to every caller, so callers only read it.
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
            // The hint is the previous sample in this row. If that found nothing, it is the sample
            // at the same z in the previous row.
            int previous = prelimOfRow[0];
            for (int z = 0; z < width; z += step) {
                int hint = previous != Integer.MIN_VALUE ? previous : prelimOfRow[z];
                int[] prelim = {Integer.MIN_VALUE};
                heights[x + width * z] = surfaceAt(section.minBlockX() + x * stride,
                        section.minBlockZ() + z * stride, section.detail(), hint, prelim);
                // Updated after use, so the next row reads this row's value.
                prelimOfRow[z] = prelim[0];
                previous = prelim[0];
            }
        }
        // Fill the skipped columns from the sampled ones.
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < width; z++) {
                int i = x + width * z;
                if ((x & 1) != 0 || (z & 1) != 0) {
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
                // Runs are read as (bottom, top) pairs in bottom-up order; those ending at or
                // below terrainMin come before the terrain stretch.
                for (; r < runs.length && runs[r + 1] <= terrainMin; r += 2) {
                    bottoms.add(runs[r]);
                    tops.add(runs[r + 1]);
                }
            }
            // The terrain stretch from terrainMin up to the surface.
            int rockTop = Integer.MIN_VALUE;
            // A surface of Integer.MIN_VALUE, or one at or below terrainMin, adds no terrain
            // stretch.
            if (terrainMin < terrainMax && surface != Integer.MIN_VALUE && surface > terrainMin) {
                rockTop = Math.min(surface, terrainMax);
                terrainIndex = bottoms.size();
                bottoms.add(terrainMin);
                tops.add(rockTop);
            }
            // Remaining runs, clipped to start above the terrain stretch.
            if (runs != null) {
                // Later runs are clipped so they start above the terrain stretch, or above
                // terrainMin if there is none. A run lying wholly inside it is dropped by the
                // check below.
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
        RunBuilder out = new RunBuilder(section.minY(), section.maxY(), buried ? section.maxY() : extendedTop);
        int shadeY = groundShadeY(surface);
        // The walk starts dark when the section is buried or the walk begins below shadeY;
        // otherwise it starts under open sky.
        LightState light = (buried || (extendedTop - 1 < shadeY) ? LightState.roofed(0) : LightState.open(15))
                .shadeBelow(shadeY);
        OpenBiome open = new OpenBiome(blockX, blockZ, section);
        int y = buried ? section.maxY() : extendedTop;
        // Walk the stretches top-down.
        for (int s = bottoms.size() - 1; s >= 0 && y > section.minY(); s--) {
            int stretchTop = tops.getInt(s);
            int bottom = bottoms.getInt(s);
            // Clipped to the walk position; a stretch lying wholly above y is skipped.
            int top = Math.min(stretchTop, y);
            if (top <= bottom) {
                continue;
            }
            // The stretch reaches or passes the walk's current y, so no air lies between it and
            // what was emitted above. It is painted as plain fill, with no top block.
            boolean cut = stretchTop > y || top == y;
            boolean visible = bottom < section.maxY() && top > section.minY();
            // Stretches outside the section get defaultBiome. Buried columns share OpenBiome's
            // single biome. All others look up the biome at their top block, clamped to the
            // section.
            Holder<Biome> biome = !visible
                    ? defaultBiome
                    : buried
                    ? open.get(bottom, top)
                    : biomeAt(blockX, clampY(Math.min(section.maxY(), top) - 1), blockZ);
            if (visible) {
                open.offer(biome);
            }
            int floorSky;
            // Example: seaLevel 63, top 58, y 80. This gives 17 blocks of air down to 63, then 5
            // of water. A freezing biome turns that into 1 ice and 4 water, lit at 14. floorSky is
            // 15 - 5 = 10.
            if (s == terrainIndex && !cut && top < seaLevel && y > top) {
                // Terrain below sea level: air down to the sea level, then water (or ice) to the surface.
                int waterTop = Math.min(seaLevel, y);
                if (y > waterTop) {
                    light.emitOpen(out, air, open.get(waterTop, y), y - waterTop, reopen);
                }
                Holder<Biome> waterBiome = open.get(top, waterTop);
                int lit = light.open ? 15 : 0;
                int depth = waterTop - top;
                // A stretch outside the section gets defaultBiome, and that biome is never tested
                // for freezing.
                boolean ice = waterBiome != defaultBiome && freezes(waterBiome, blockX, blockZ);
                if (ice && depth >= 2) {
                    // One block of ice over the water.
                    out.add(Blocks.ICE.defaultBlockState(), waterBiome, lit, 0, 1);
                    out.add(waterState, waterBiome, light.open ? 14 : 0, 0, depth - 1);
                } else {
                    // Depth 1 in a freezing biome gives a single ice block with no water under it.
                    out.add(ice ? Blocks.ICE.defaultBlockState() : waterState, waterBiome, lit, 0, depth);
                }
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
        // Whatever is left between the last stretch and the section floor is open.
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
    
        Holder<Biome> get(int bottom, int top) {
            // Stretches outside the section get defaultBiome and never fix the cached biome.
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
        // Freezing is judged just below sea level, where the water surface lies.
        return !biome.value().warmEnoughToRain(new BlockPos(blockX, seaLevel - 1, blockZ));
    }
    
    /** The block on top of a stretch the column paints in full. */
    private BlockState stretchTopBlock(boolean terrainStretch, Holder<Biome> biome, int blockX, int blockZ, int top) {
        // Terrain whose top is under sea level takes the underwater block, not the grass or snow
        // rule.
        if (terrainStretch && top < seaLevel) {
            return underwaterBlock(biome);
        }
        BlockState block = surfaceBlock(biome, blockX, blockZ,
                terrainStretch ? Blocks.GRASS_BLOCK.defaultBlockState() : lodFill);
        // Snow replaces the surface block wherever the biome is cold enough at the top block.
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
        return runs.isEmpty() ? null : runs.toIntArray();
    }
    
    /** Appends the solid runs of one column in {@code [from, toExclusive)} as (bottom, top) pairs. */
    private void solidRuns(int blockX, int blockZ, int from, int toExclusive, byte detailLevel, IntArrayList runs) {
        // Coarse sampling step and binary-search precision, both by detail level.
        int step = detailLevel >= 4 ? 64 : 32;
        // Detail 0-1 finds edges to 4 blocks, details 2-3 to 8 blocks, and coarser levels only to
        // the 64-block step.
        int refine = detailLevel <= 1 ? 4 : detailLevel < 4 ? 8 : step;
        boolean prevSolid = isSolid(blockX, from, blockZ);
        int prevY = from;
        int runBottom = prevSolid ? from : Integer.MIN_VALUE;
        // The last sample is clamped to toExclusive - 1 so the top block is always tested. A solid
        // or open stretch that starts and ends between two samples is not seen.
        for (int y = from + step; ; y += step) {
            int sampleY = Math.min(y, toExclusive - 1);
            if (sampleY > prevY) {
                boolean solid = isSolid(blockX, sampleY, blockZ);
                if (solid != prevSolid) {
                    // Binary search the transition between prevY (prevSolid) and sampleY.
                    int lo = prevY;
                    int hi = sampleY;
                    // lo always keeps the state of prevSolid and hi the other one. hi is taken as
                    // the boundary, so it can be up to refine blocks off. At detail 4 and above
                    // refine equals step, so no bisection happens at all.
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
        if (prevSolid) {
            runs.add(runBottom);
            // A run still open at the end is closed at toExclusive, not at the last sample.
            runs.add(toExclusive);
        }
    }
    
    /**
     * Reads the topmost solid ground block of sampled columns in the generated window and votes it
     * as the surface block of its biome, when the column was open above it.
     */
    private void learnSurfaceBlocks(ProtoChunk column, CubeGenWindow window, int @Nullable [] prelim, int step) {
        LevelChunkSection[] sections = ((ICubicColumn) column).bcc$rawSections();
        // top is exclusive: the first block above the window's highest section.
        int top = (window.maxSectionY() + 1) << 4;
        int bottom = window.minSectionY() << 4;
        int reopen = skyReopenGap();
        for (int x = 0; x < 16; x += step) {
            for (int z = 0; z < 16; z += step) {
                boolean sawOpen = false;
                boolean underWater = false;
                gnd: for (int y = top - 1; y >= bottom; y--) {
                    LevelChunkSection section = sections[column.getSectionIndex(y)];
                    if (section.hasOnlyAir()) {
                        // Skip the rest of an empty section.
                        sawOpen = true;
                        underWater = false;
                        // Jumps to the section's lowest block; the loop's y-- then moves to the
                        // top of the section below. For example, y 47 becomes 32, then 31.
                        y &= ~15;
                        continue;
                    }
                    BlockState state = section.getBlockState(x, y & 15, z);
                    if (state.isAir() || !state.getFluidState().isEmpty()) {
                        sawOpen = true;
                        // Tracks whether the block just above the ground found is fluid.
                        underWater = !state.getFluidState().isEmpty();
                        continue;
                    }
                    // Non-occluding blocks, logs and leaves are passed over without changing
                    // sawOpen, so ground under a tree still counts as open.
                    if (!state.canOcclude() || state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES)) {
                        continue; // not ground
                    }
                    // Ground reached with nothing open above it in the window is skipped.
                    if (!sawOpen) {
                        break; // covered from the top of the window: nothing to learn
                    }
                    // Biomes are stored per 4x4x4 cell, hence the shifts by 2.
                    Holder<Biome> biome = section.getNoiseBiome(x >> 2, (y & 15) >> 2, z >> 2);
                    if (isSettled(biome, underWater)) {
                        break gnd;
                    }
                    int blockX = column.getPos().getMinBlockX() + x;
                    int blockZ = column.getPos().getMinBlockZ() + z;
                    if (probeRoofGap(blockX, blockZ, top, top, reopen, prelim) < 0) {
                        voteSurfaceBlock(biome, state, underWater);
                    }
                    break;
                }
            }
        }
    }
}
