/*
 * Band lookups go through GeneratorBands, keyed by the generator's settings holder. The
 * constructor hook registers each holder so that the static createFluidPicker, which receives only
 * the bare settings, can map back to it with holderFor. Each hook falls back to the vanilla result
 * when forSettings returns null. Noise chunk creation narrows the beardifier for cube scratch
 * chunks to their window. The base-height and base-column probes get their height accessor swapped
 * at HEAD, before the vanilla body reads it.
 */
package dev.galvimex.bettercubicchunks.mixin.core.worldgen;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.galvimex.bettercubicchunks.worldgen.BandFluidPicker;
import dev.galvimex.bettercubicchunks.worldgen.GeneratorBands;
import dev.galvimex.bettercubicchunks.worldgen.WindowBeardifier;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * When a generator band is registered for this generator's settings,
 * {@link #getMinY()} and {@link #getGenDepth()} report the band, and the
 * fluid picker, beardifier and base-height probes are limited to it.
 */
@Mixin(NoiseBasedChunkGenerator.class)
public abstract class NoiseBasedChunkGeneratorMixin {
    /**
     * Holder used as the lookup key for the band in every instance hook.
     */
    @Shadow @Final
    private Holder<NoiseGeneratorSettings> settings;

    /**
     * Runs at constructor RETURN, once the generator is built, so holderFor can later resolve
     * these settings from static code.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void bcc$rememberSettings(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings,
                                      CallbackInfo ci) {
        // Registration does not depend on a band existing; settings without a band are remembered
        // too.
        GeneratorBands.rememberHolder(settings);
    }

    /**
     * Setting a return value cancels the vanilla getter, so the band's minY replaces the settings'
     * own minimum.
     */
    @Inject(method = "getMinY", at = @At("HEAD"), cancellable = true)
    private void bcc$bandMinY(CallbackInfoReturnable<Integer> cir) {
        GeneratorBands.Band band = GeneratorBands.forSettings(this.settings);

        if (band != null) {
            cir.setReturnValue(band.minY());
        }
    }

    @Inject(method = "getGenDepth", at = @At("HEAD"), cancellable = true)
    private void bcc$bandDepth(CallbackInfoReturnable<Integer> cir) {
        GeneratorBands.Band band = GeneratorBands.forSettings(this.settings);

        if (band != null) {
            // The depth reported is the band height, matching minY so that minY plus depth is the
            // band's top.
            cir.setReturnValue(band.height());
        }
    }

    /**
     * Replaces the fluid picker with a {@link BandFluidPicker} when the
     * settings belong to a generator band.
     */
    @Inject(method = "createFluidPicker", at = @At("RETURN"), cancellable = true)
    private static void bcc$bandFluidPicker(net.minecraft.world.level.levelgen.NoiseGeneratorSettings settings,
                                            CallbackInfoReturnable<Aquifer.FluidPicker> cir) {
        // This method is static and has no this.settings, so it maps the bare settings back to the
        // holder registered at construction.
        GeneratorBands.Band band = GeneratorBands.forSettings(GeneratorBands.holderFor(settings));

        if (band == null) {
            return;
        }

        // Injected at RETURN, so the vanilla picker has already been built; it is replaced with
        // one built from the settings' sea level and default fluid.
        cir.setReturnValue(
            new BandFluidPicker(band, settings.seaLevel(), settings.defaultFluid())
        );
    }

    /**
     * Limits the beardifier of a cube scratch chunk to the Y range of its
     * window.
     */
    @WrapOperation(method = "createNoiseChunk", require = 0, at = @At(value = "INVOKE",
        target = "Lnet/minecraft/world/level/levelgen/Beardifier;forStructuresInChunk(Lnet/minecraft/world/level/StructureManager;Lnet/minecraft/world/level/ChunkPos;)Lnet/minecraft/world/level/levelgen/Beardifier;"
    ))
    private net.minecraft.world.level.levelgen.Beardifier bcc$beardifierForWindow(
        net.minecraft.world.level.StructureManager structureManager, net.minecraft.world.level.ChunkPos chunkPos,
        Operation<net.minecraft.world.level.levelgen.Beardifier> original,
        @com.llamalad7.mixinextras.sugar.Local(argsOnly = true) net.minecraft.world.level.chunk.ChunkAccess chunk) {

        // The full beardifier is always built first; scratch chunks only get a narrowed view of
        // it.
        net.minecraft.world.level.levelgen.Beardifier full = original.call(structureManager, chunkPos);

        if (chunk instanceof dev.galvimex.bettercubicchunks.server.gen.CubeScratchChunk scratch) {
            // The window's maximum build height is exclusive, so minus one gives the top block
            // inside it; for example, a window with a maximum build height of 64 passes 63.
            return WindowBeardifier.forWindow(full,
                scratch.window().getMinBuildHeight(),
                scratch.window().getMaxBuildHeight() - 1);
        }

        return full;
    }

    /**
     * Base-height and base-column probes see the level's build range
     * clamped to the generator band.
     */
    @org.spongepowered.asm.mixin.injection.ModifyVariable(method = "getBaseHeight", at = @At("HEAD"), argsOnly = true)
    private net.minecraft.world.level.LevelHeightAccessor bcc$bandProbeHeight(
        net.minecraft.world.level.LevelHeightAccessor level) {

        // argsOnly replaces the accessor argument itself, so the whole vanilla body sees the
        // clamped range.
        return bandAccessor(level);
    }

    @org.spongepowered.asm.mixin.injection.ModifyVariable(method = "getBaseColumn", at = @At("HEAD"), argsOnly = true)
    private net.minecraft.world.level.LevelHeightAccessor bcc$bandProbeColumn(
        net.minecraft.world.level.LevelHeightAccessor level) {

        return bandAccessor(level);
    }

    /**
     * Intersects the level's build range with the band; for example, a level from -64 to 320 and a
     * band from 0 up to 128 (exclusive) give an accessor with minY 0 and height 128.
     */
    private net.minecraft.world.level.LevelHeightAccessor bandAccessor(
        net.minecraft.world.level.LevelHeightAccessor level) {

        GeneratorBands.Band band = GeneratorBands.forSettings(this.settings);

        if (band == null) {
            return level;
        }

        int minY = Math.max(level.getMinBuildHeight(), band.minY());
        int maxY = Math.min(level.getMaxBuildHeight(), band.maxYExclusive());

        // For example, a band from 400 up to 500 in a level topping out at 320 gives minY 400 and
        // maxY 320, so the level's range is kept.
        if (maxY <= minY) {
            // No overlap with the band: keep the level's own range.
            return level;
        }

        // The new accessor keeps whether the level is cubic, so cubic checks on the probe see the
        // same answer as on the level.
        return new dev.galvimex.bettercubicchunks.chunk.CubicHeightAccessor(
            minY, maxY - minY, dev.galvimex.bettercubicchunks.core.CubicDimensions.isCubic(level));
    }
}
