package dev.galvimex.bettercubicchunks.worldgen;

import net.minecraft.world.level.biome.BiomeSource;

import org.jetbrains.annotations.Nullable;

/**
 * A chunk generator that can carry a stacked biome source next to its original one.
 */
public interface IStackedGenerator {
    /** Sets the stacked biome source, or {@code null} for none. */
    void bcc$setStackedBiomeSource(@Nullable BiomeSource biomeSource);

    /**
     * Null when no stacked source is set.
     */
    @Nullable
    BiomeSource bcc$stackedBiomeSource();

    /**
     * The source the generator had before stacking.
     */
    BiomeSource bcc$originalBiomeSource();
}
