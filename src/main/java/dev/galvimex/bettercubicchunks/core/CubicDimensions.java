package dev.galvimex.bettercubicchunks.core;

import dev.galvimex.bettercubicchunks.chunk.CubicHeightAccessor;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.dimension.DimensionType;

/**
 * The single source of truth for "is this dimension / level cubic". A dimension is cubic when its
 * {@code dimension_type} carries the {@code bettercubicchunks:cubic} tag.
 */
public final class CubicDimensions {

    public static final TagKey<DimensionType> CUBIC_TAG = TagKey.create(Registries.DIMENSION_TYPE,
            ResourceLocation.fromNamespaceAndPath("bettercubicchunks", "cubic"));

    private CubicDimensions() {
    }

    public static boolean isCubic(Level level) {
        // Relies on every Level implementing ICubicLevel; the cast is unchecked.
        return ((ICubicLevel) level).bcc$isCubic();
    }

    /** From the dimension-type holder. */
    public static boolean isCubic(Holder<DimensionType> dimensionType) {
        return dimensionType.is(CUBIC_TAG);
    }

    /**
     * From a height accessor: a level, a {@link CubicHeightAccessor}, or a chunk flagged cubic.
     * Anything else is not cubic.
     */
    public static boolean isCubic(LevelHeightAccessor accessor) {
        // Levels are checked first; an accessor matching none of the three types, such as a bare
        // height accessor, counts as not cubic.
        if (accessor instanceof ICubicLevel lvl) return lvl.bcc$isCubic();
        if (accessor instanceof CubicHeightAccessor cha) return cha.isCubic();
        if (accessor instanceof ChunkAccess chunk) {
            // Every ChunkAccess is cast to ICubicColumn without a check, so a chunk class that
            // lacks it throws ClassCastException instead of reporting false.
            return ((ICubicColumn) chunk).bcc$isCubic();
        }
        return false;
    }

    /** Implemented on {@link Level}. */
    public interface ICubicLevel {
        boolean bcc$isCubic();
    }
}
