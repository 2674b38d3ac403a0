/*
 * Adapts TerraBlender's biome initialization to a cubic dimension's LayeredBiomeSource. While
 * initializeBiomes runs, its call to getBiomeSource is wrapped so that, when the layer at the
 * surface Y is a MultiNoiseBiomeSource, TerraBlender receives that inner source instead of the
 * layered one. After the method returns, the inner source's possible biomes are copied into the
 * layered source through a reflective appendDeferredBiomesList call. Both hooks use require = 0,
 * so a TerraBlender without these points is left untouched.
 */
package dev.galvimex.bettercubicchunks.mixin.compat.terrablender;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.worldgen.LayeredBiomeSource;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * TerraBlender's initialization of a dimension's biomes, pointed at the surface layer of a cubic
 * dimension's layered biome source.
 */
@Pseudo
@Mixin(targets = "terrablender.util.LevelUtils", remap = false)
public abstract class LevelUtilsMixin {

    /**
     * The Y handed to layerFor to pick the surface layer; both hooks must use the same value so
     * the layer handed over is the one whose biomes are appended.
     */
    @Unique private static final int BCC$SURFACE_Y = 63;

    /**
     * Set on the first handover, so the info line is logged once while this class is loaded rather
     * than once per dimension.
     */
    @Unique private static boolean bcc$said;

    // A layered source whose surface layer is multi-noise is handed over as that surface layer.
    @WrapOperation(method = "initializeBiomes",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/chunk/ChunkGenerator;getBiomeSource()Lnet/minecraft/world/level/biome/BiomeSource;"),
            require = 0)
    private static BiomeSource bcc$surfaceLayer(ChunkGenerator generator, Operation<BiomeSource> original) {
        BiomeSource source = original.call(generator);
        if (source instanceof LayeredBiomeSource layered
                && layered.layerFor(BCC$SURFACE_Y).source() instanceof MultiNoiseBiomeSource surface) {
            if (!bcc$said) {
                bcc$said = true;
                BetterCubicChunks.LOGGER.info("TerraBlender: regions go into the surface layer of a cubic dimension");
            }
            return surface;
        }
        return source;
    }

    @Inject(method = "initializeBiomes", at = @At("RETURN"), require = 0)
    private static void bcc$layeredBiomes(RegistryAccess registryAccess, Holder<DimensionType> dimensionType,
            ResourceKey<LevelStem> levelStem, ChunkGenerator generator, long seed, CallbackInfo ci) {
        if (generator.getBiomeSource() instanceof LayeredBiomeSource layered
                && layered.layerFor(BCC$SURFACE_Y).source() instanceof MultiNoiseBiomeSource surface) {
            try {
                // Looked up by name on the runtime class, so a layered source without a public
                // appendDeferredBiomesList(List) ends in the warning below; List.copyOf passes a
                // fixed snapshot.
                layered.getClass().getMethod("appendDeferredBiomesList", List.class)
                        .invoke(layered, List.copyOf(surface.possibleBiomes()));
            } catch (ReflectiveOperationException e) {
                BetterCubicChunks.LOGGER.warn("TerraBlender: the regions' biomes could not be added to the biomes of {}", levelStem.location(), e);
            }
        }
    }
}
