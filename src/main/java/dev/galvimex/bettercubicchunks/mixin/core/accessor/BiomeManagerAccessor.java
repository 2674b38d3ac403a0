/*
 * Gives read access to the noise biome source held by a BiomeManager, through an accessor that
 * Mixin generates on this interface.
 */
package dev.galvimex.bettercubicchunks.mixin.core.accessor;

import net.minecraft.world.level.biome.BiomeManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BiomeManager.class)
public interface BiomeManagerAccessor {
    @Accessor("noiseBiomeSource")
    BiomeManager.NoiseBiomeSource bcc$noiseBiomeSource();
}
