package dev.galvimex.bettercubicchunks.client.map;

import dev.galvimex.bettercubicchunks.api.LodSurfaceSource;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.FoliageColor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

import org.jetbrains.annotations.Nullable;

/**
 * Paints one tile of the surface map into a working pixel array (ABGR) and a working height array.
 *
 * <p>Each column is a single vertical fact, in order of precedence: water (the biome's water colour,
 * deeper water darker, or ice when frozen), else canopy (the leaf block with its foliage colour), else
 * snow, else the bare ground (the surface block's map colour, or the biome's grass colour). Relief on land
 * comes from slope shading.
 */
final class SurfaceMapPainter {

    /** The colour of a pixel with nothing painted: outside the world, or not read. */
    static final int BLANK = 0x00000000;

    /** The finest detail a column is asked at. */
    private static final int FINEST_DETAIL = 1;

    private static final float GRASS_BRIGHTNESS = 0.80F;
    private static final float LEAF_BRIGHTNESS = 0.66F;
    private static final float BLOCK_BRIGHTNESS = 0.86F;

    /** Shallow water shows nearly as is; water this many blocks deep is darkened to DEEPEST_WATER brightness. */
    private static final float DEEPEST_WATER = 0.55F;
    private static final float DEEP_WATER_BLOCKS = 48.0F;

    /** Slope shading lifts or drops the brightness by at most this much. */
    private static final float MAX_SHADE = 0.24F;

    private static final int GRASS_FALLBACK = 0x91BD59;
    private static final int WATER_FALLBACK = 0x3F76E4;
    private static final int SNOW = 0xF4FAFA;
    private static final int ICE  = 0x9DB8F2;

    private SurfaceMapPainter() {
    }

    /**
     * Paint one tile. Returns {@code false} when the engine declined or failed any column, so the tile is
     * not complete.
     *
     * @param extent {@code {minX, minZ, maxX, maxZ}} the world actually sits inside, columns outside of
     *               which are painted blank and never handed to the engine; or {@code null} for no limit
     */
    static boolean paint(LodSurfaceSource source, @Nullable int[] extent, int level,
                         int tileX, int tileZ, int size, int[] pixels, int[] heights) {
        // Detail is clamped to 1..20, so level 0 still asks detail 1 and level 25 asks detail 20.
        int detail = Math.max(FINEST_DETAIL, Math.min(level, 20));
        // Blocks per pixel along each axis: level 3 gives 8.
        long span = 1L << level;
        // Kept in long so that large tile indices cannot overflow before the int range check
        // below. For example, tileX -2, size 256 and level 3 give originX -4096.
        long originX = (long) tileX * size * span;
        long originZ = (long) tileZ * size * span;
        boolean complete = true;
        LodSurfaceSource.Column column = new LodSurfaceSource.Column();
        // Row stride of the height array, whose first row and column are the border. The array
        // must hold at least side * side entries.
        int side = size + 1;

        // Ask the engine for the whole area this tile reads, including the one-column border.
        askAhead(source, extent, level, tileX, tileZ, size);

        // The height array carries a one-column border: a column shades by the slope to its north and west.
        for (int by = -1; by < size; by++) {
            // Each pixel samples the column at the middle of its span: span 8 adds 4, and span 1
            // adds 0.
            long blockZ = originZ + by * span + (span >> 1);

            for (int bx = -1; bx < size; bx++) {
                long blockX = originX + bx * span + (span >> 1);
                int color = BLANK;
                int height = Integer.MIN_VALUE;

                // Columns outside the int range or the extent stay BLANK with height
                // Integer.MIN_VALUE, which slopeShade reads as an unknown neighbour.
                if (blockX >= Integer.MIN_VALUE && blockX <= Integer.MAX_VALUE
                        && blockZ >= Integer.MIN_VALUE && blockZ <= Integer.MAX_VALUE
                        && (extent == null || blockX >= extent[0] && blockX <= extent[2]
                        && blockZ >= extent[1] && blockZ <= extent[3])) {

                    // The same Column is reused for every pixel, so these fields are reset before
                    // each call.
                    column.biome = null;
                    column.top = null;
                    column.frozen = null;
                    column.canopy = 0;
                    column.canopyBlock = null;
                    column.cover = null;
                    column.outside = false;

                    boolean described;

                    try {
                        described = source.lodColumn((int) blockX, (int) blockZ, detail, column);
                    } catch (RuntimeException e) {
                        // A failing column counts as not described, so the tile is reported incomplete.
                        described = false;
                    }

                    if (!described) {
                        complete = false;
                    } else if (!column.outside) {
                        // Water only counts when its surface is above the ground; equal heights
                        // read as dry land.
                        boolean wet = column.water > column.ground;

                        // The height kept for shading is the water surface, or the ground plus the
                        // canopy thickness, with a negative canopy counted as 0.
                        height = wet ? column.water : column.ground + Math.max(0, column.canopy);

                        // Border columns only record a height; they are never painted.
                        if (bx >= 0 && by >= 0) {
                            color = color(column, wet, (int) blockX, (int) blockZ);

                            // Water is left flat; only land takes slope shading.
                            if (!wet) {
                                // Rows and columns are filled in order, so the north and west
                                // entries (each offset by one for the border) are already written
                                // for this tile.
                                int north = heights[by * side + (bx + 1)];
                                int west = heights[(by + 1) * side + bx];

                                color = shade(color, slopeShade(height, north, west, level));
                            }
                        }
                    }
                }

                // Written even for blank or undescribed columns, so their neighbours see MIN_VALUE
                // rather than a value left over from an earlier tile.
                heights[(by + 1) * side + (bx + 1)] = height;

                if (bx >= 0 && by >= 0) {
                    pixels[by * size + bx] = color;
                }
            }
        }

        // A failed border column also makes the tile incomplete.
        return complete;
    }

    /**
     * Ask the engine to prefetch every column a tile is about to read — its own, at the detail it will ask
     * for, and the one-column border slope shading reaches for — clamped to the int range and the extent.
     */
    static void askAhead(LodSurfaceSource source, @Nullable int[] extent, int level, int tileX, int tileZ, int size) {
        int detail = Math.max(FINEST_DETAIL, Math.min(level, 20));
        long span = 1L << level;
        long originX = (long) tileX * size * span;
        long originZ = (long) tileZ * size * span;
        // The first column is one span before the origin for the border. Bounds are clamped to the
        // int range before the casts below.
        long firstX = Math.max((long) Integer.MIN_VALUE, originX - span);
        long firstZ = Math.max((long) Integer.MIN_VALUE, originZ - span);
        long lastX = Math.min((long) Integer.MAX_VALUE, originX + size * span);
        long lastZ = Math.min((long) Integer.MAX_VALUE, originZ + size * span);

        if (extent != null) {
            firstX = Math.max(firstX, extent[0]);
            firstZ = Math.max(firstZ, extent[1]);
            lastX = Math.min(lastX, extent[2]);
            lastZ = Math.min(lastZ, extent[3]);
        }

        // Nothing is prefetched when the clamped range has no width on either axis.
        if (lastX > firstX && lastZ > firstZ) {
            try {
                source.lodPrefetch((int) firstX, (int) firstZ, (int) lastX, (int) lastZ, detail);
            } catch (RuntimeException ignored) {
                // A prefetch is an optimisation; a cold cache costs time, not correctness.
            }
        }
    }

    /** The opaque ABGR colour of one column — water over canopy over the bare ground, tinted by its biome. */
    private static int color(LodSurfaceSource.Column column, boolean wet, int blockX, int blockZ) {
        @Nullable Biome biome = biome(column.biome);
        // A null frozen flag counts as not frozen.
        boolean frozen = column.frozen != null && column.frozen;

        if (wet) {
            if (frozen) {
                return abgr(ICE, 1.0F);
            }

            int water = biome != null ? biome.getWaterColor() : WATER_FALLBACK;
            // Depth is a fraction of DEEP_WATER_BLOCKS: 12 blocks gives 0.25 and brightness 1 -
            // 0.45 * 0.25 = 0.8875, while 48 blocks or more gives 0.55.
            float depth = Math.min(1.0F, (column.water - column.ground) / DEEP_WATER_BLOCKS);

            return abgr(water, 1.0F - (1.0F - DEEPEST_WATER) * depth);
        }

        // A canopy needs both a positive thickness and a known leaf block. Otherwise the column
        // falls through to snow or the ground.
        if (column.canopy > 0 && column.canopyBlock != null) {
            return abgr(leafColor(column.canopyBlock, biome), LEAF_BRIGHTNESS);
        }

        if (frozen) {
            return abgr(SNOW, 1.0F);
        }

        BlockState top = column.top;

        // Grass is excluded here so that it takes the biome tint below.
        if (top != null && !top.is(Blocks.GRASS_BLOCK)) {
            MapColor color = top.getMapColor(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);

            // A block without a map colour gets a fixed colour at full brightness.
            return color == MapColor.NONE ? abgr(0x808080, 1.0F) : abgr(color.col, BLOCK_BRIGHTNESS);
        }

        // A grass block, or a column without a known surface block, takes the biome's grass colour.
        return abgr(biome != null ? biome.getGrassColor(blockX, blockZ) : GRASS_FALLBACK, GRASS_BRIGHTNESS);
    }

    @Nullable
    private static Biome biome(@Nullable Holder<Biome> holder) {
        try {
            // An unbound holder, or one that throws, gives null, and callers then use the fallback
            // colours.
            return holder != null && holder.isBound() ? holder.value() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Tint a leaf block: spruce, birch and mangrove foliage are fixed colours, other leaves (except cherry
     * and azalea) take the biome's foliage colour, and everything else its map colour.
     */
    private static int leafColor(BlockState leaves, @Nullable Biome biome) {
        if (leaves.is(Blocks.SPRUCE_LEAVES)) {
            return FoliageColor.getEvergreenColor();
        }

        if (leaves.is(Blocks.BIRCH_LEAVES)) {
            return FoliageColor.getBirchColor();
        }

        if (leaves.is(Blocks.MANGROVE_LEAVES)) {
            return FoliageColor.getMangroveColor();
        }

        if (leaves.is(BlockTags.LEAVES) && !leaves.is(Blocks.CHERRY_LEAVES)
                && !leaves.is(Blocks.AZALEA_LEAVES) && !leaves.is(Blocks.FLOWERING_AZALEA_LEAVES)) {
            return biome != null ? biome.getFoliageColor() : FoliageColor.getDefaultColor();
        }

        MapColor color = leaves.getMapColor(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);

        return color == MapColor.NONE ? FoliageColor.getDefaultColor() : color.col;
    }

    /**
     * Brightness multiplier from the slope of the column against its north and west neighbours, averaged
     * over the ones that are known. A column without a known neighbour reads flat.
     */
    private static float slopeShade(int height, int north, int west, int level) {
        // Example: height 70, north 66, west 70 and level 2 give a mean drop of 2, a slope of 0.5,
        // and a shade of 0.5 * 1.15 = 0.575, capped to 0.24, so the factor is 1.24. A column
        // higher than its neighbours is brightened.
        float drop = 0.0F;
        int known = 0;

        if (north != Integer.MIN_VALUE) {
            drop += height - north;
            known++;
        }

        if (west != Integer.MIN_VALUE) {
            drop += height - west;
            known++;
        }

        if (known == 0) {
            return 1.0F;
        }

        // A column is `span` blocks across, so its slope in blocks is the height drop spread over it.
        float slope = (drop / known) / (1 << Math.min(level, 20));

        // Coarser levels exaggerate the slope more; MAX_SHADE caps the result both ways.
        float shade = slope * (0.55F + 0.3F * level);

        return 1.0F + Math.max(-MAX_SHADE, Math.min(MAX_SHADE, shade));
    }

    /**
     * A factor of exactly 1 returns the input unchanged, alpha included. Any other factor forces
     * it opaque and clamps each channel at 255.
     */
    private static int shade(int abgr, float factor) {
        if (factor == 1.0F) {
            return abgr;
        }

        int red = Math.min(255, Math.round((abgr & 0xFF) * factor));
        int green = Math.min(255, Math.round((abgr >> 8 & 0xFF) * factor));
        int blue = Math.min(255, Math.round((abgr >> 16 & 0xFF) * factor));

        return 0xFF000000 | blue << 16 | green << 8 | red;
    }

    /**
     * Turns 0xRRGGBB into opaque ABGR with red in the low byte, scaled by brightness. For example,
     * 0x102030 at 1.0 becomes 0xFF302010.
     */
    private static int abgr(int rgb, float brightness) {
        int red = Math.min(255, Math.round(((rgb >> 16) & 0xFF) * brightness));
        int green = Math.min(255, Math.round(((rgb >> 8) & 0xFF) * brightness));
        int blue = Math.min(255, Math.round((rgb & 0xFF) * brightness));

        return 0xFF000000 | blue << 16 | green << 8 | red;
    }
}
