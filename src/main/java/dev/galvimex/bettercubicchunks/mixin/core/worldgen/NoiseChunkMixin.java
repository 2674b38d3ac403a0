/*
 * For cube scratch chunks, forChunk clamps the noise settings to the scratch chunk's generation
 * height accessor. A RETURN hook then records a surface scan range and the chunk's surface level
 * cache on the new NoiseChunk through INoiseChunkExt. computePreliminarySurfaceLevel reads those
 * fields; noise chunks that never got a range keep the -1 sentinel and run the vanilla scan. The
 * constructor builds the fields before the RETURN hook runs, so a call made during construction
 * also sees -1. When the fluid picker is a BandFluidPicker, the aquifer built in the constructor
 * is wrapped in a BandAquifer.
 */
package dev.galvimex.bettercubicchunks.mixin.core.worldgen;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.galvimex.bettercubicchunks.worldgen.INoiseChunkExt;
import dev.galvimex.bettercubicchunks.worldgen.PreliminarySurface;
import dev.galvimex.bettercubicchunks.worldgen.SurfaceLevelCache;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ColumnPos;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(NoiseChunk.class)
public abstract class NoiseChunkMixin implements INoiseChunkExt {
    /**
     * Density sampled at each step of the surface scan; a sample above
     * PreliminarySurface.THRESHOLD counts as surface.
     */
    @Shadow @Final
    private DensityFunction initialDensityNoJaggedness;
    /**
     * Step size between sampled Y values in the scan.
     */
    @Shadow @Final
    int cellHeight;

    /**
     * Lowest Y the scan samples.
     */
    @Unique private int bcc$scanMinY;
    /**
     * The forChunk hook passes max(height, 0), so a range recorded there never restores the
     * sentinel.
     */
    @Unique private int bcc$scanHeight = -1; // -1: not a cube window
    /**
     * Null disables caching; every call then rescans the column.
     */
    @Unique private @Nullable SurfaceLevelCache bcc$surfaceLevels;

    /**
     * Swaps the accessor vanilla clamps to for the scratch chunk's generation accessor; other
     * chunks keep the original accessor.
     */
    @WrapOperation(method = "forChunk", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/world/level/levelgen/NoiseSettings;clampToHeightAccessor(Lnet/minecraft/world/level/LevelHeightAccessor;)Lnet/minecraft/world/level/levelgen/NoiseSettings;"))
    private static net.minecraft.world.level.levelgen.NoiseSettings bcc$clampToWindow(
        net.minecraft.world.level.levelgen.NoiseSettings settings,
        net.minecraft.world.level.LevelHeightAccessor accessor,
        Operation<net.minecraft.world.level.levelgen.NoiseSettings> original,
        @com.llamalad7.mixinextras.sugar.Local(argsOnly = true)
        net.minecraft.world.level.chunk.ChunkAccess chunk) {

        return original.call(settings, chunk instanceof dev.galvimex.bettercubicchunks.server.gen.CubeScratchChunk scratch
            ? scratch.getHeightAccessorForGeneration() : accessor);
    }

    /**
     * For cube scratch chunks, records on the new noise chunk the range
     * scanned for preliminary surface levels - the chunk's full clamped
     * noise range, cut to the generator band if there is one - and the
     * chunk's surface level cache.
     */
    @Inject(method = "forChunk", at = @At("RETURN"))
    private static void bcc$rememberFullRange(net.minecraft.world.level.chunk.ChunkAccess chunk,
                                              net.minecraft.world.level.levelgen.RandomState state,
                                              net.minecraft.world.level.levelgen.DensityFunctions.BeardifierOrMarker beardifier,
                                              net.minecraft.world.level.levelgen.NoiseGeneratorSettings settings,
                                              net.minecraft.world.level.levelgen.Aquifer.FluidPicker fluidPicker,
                                              net.minecraft.world.level.levelgen.blending.Blender blender,
                                              CallbackInfoReturnable<NoiseChunk> cir) {

        // Non-scratch chunks leave the fields at their defaults, so the scan height stays -1.
        if (!(chunk instanceof dev.galvimex.bettercubicchunks.server.gen.CubeScratchChunk)) {
            return;
        }

        // Clamps to the chunk itself as height accessor, not to the generation accessor used in
        // bcc$clampToWindow, so the scan range can be wider than the noise range.
        net.minecraft.world.level.levelgen.NoiseSettings full =
            settings.noiseSettings().clampToHeightAccessor(chunk);

        int minY = full.minY();
        int height = full.height();

        dev.galvimex.bettercubicchunks.worldgen.GeneratorBands.Band band =
            dev.galvimex.bettercubicchunks.worldgen.GeneratorBands.forSettings(bcc$settingsHolder(settings));

        // For example, a clamped range of -64 with height 384 (top 320) and a band from 0 up to
        // 128 give minY 0 and height min(320, 128) - 0 = 128. A band from 400 up to 500 gives
        // height -80, which is stored as 0.
        if (band != null) {
            minY = Math.max(minY, band.minY());
            height = Math.min(full.minY() + full.height(), band.maxYExclusive()) - minY;
        }

        // The cast holds because this mixin makes NoiseChunk implement INoiseChunkExt.
        INoiseChunkExt ext = (INoiseChunkExt) cir.getReturnValue();
        ext.bcc$setSurfaceScanRange(minY, Math.max(height, 0));
        ext.bcc$setSurfaceLevels(((dev.galvimex.bettercubicchunks.server.gen.CubeScratchChunk) chunk).surfaceLevels());
    }

    @Unique
    private static Holder<NoiseGeneratorSettings> bcc$settingsHolder(NoiseGeneratorSettings settings) {
        return dev.galvimex.bettercubicchunks.worldgen.GeneratorBands.holderFor(settings);
    }

    @Override
    public void bcc$setSurfaceScanRange(int minY, int height) {
        this.bcc$scanMinY = minY;
        this.bcc$scanHeight = height;
    }

    @Override
    public void bcc$setSurfaceLevels(dev.galvimex.bettercubicchunks.worldgen.SurfaceLevelCache cache) {
        this.bcc$surfaceLevels = cache;
    }

    /**
     * Wraps the vanilla aquifer in a band aquifer when the fluid picker is a
     * band fluid picker; other fluid pickers keep the vanilla aquifer.
     */
    @WrapOperation(method = "<init>", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/world/level/levelgen/Aquifer;create(Lnet/minecraft/world/level/levelgen/NoiseChunk;Lnet/minecraft/world/level/ChunkPos;Lnet/minecraft/world/level/levelgen/NoiseRouter;Lnet/minecraft/world/level/levelgen/PositionalRandomFactory;IILnet/minecraft/world/level/levelgen/Aquifer$FluidPicker;)Lnet/minecraft/world/level/levelgen/Aquifer;"))
    private net.minecraft.world.level.levelgen.Aquifer bcc$shortcutAquifer(
        NoiseChunk chunk, net.minecraft.world.level.ChunkPos chunkPos,
        NoiseRouter router, net.minecraft.world.level.levelgen.PositionalRandomFactory random,
        int minY, int height, net.minecraft.world.level.levelgen.Aquifer.FluidPicker fluidPicker,
        Operation<net.minecraft.world.level.levelgen.Aquifer> original) {

        // The vanilla aquifer is always created; band chunks get it wrapped together with the band
        // picker's maximum level.
        net.minecraft.world.level.levelgen.Aquifer aquifer =
            original.call(chunk, chunkPos, router, random, minY, height, fluidPicker);

        if (fluidPicker instanceof dev.galvimex.bettercubicchunks.worldgen.BandFluidPicker band) {
            return new dev.galvimex.bettercubicchunks.worldgen.BandAquifer(
                aquifer, chunk, chunkPos, random, minY, height, band.maxLevel());
        }

        return aquifer;
    }

    /**
     * Scans the preliminary surface level downward in cell steps over the
     * range recorded by {@link #bcc$setSurfaceScanRange}, caching the result
     * per column when a surface level cache is set. Noise chunks without a
     * recorded range keep the vanilla scan.
     */
    @Inject(method = "computePreliminarySurfaceLevel", at = @At("HEAD"), cancellable = true)
    private void bcc$scanFullColumn(long packedColumnPos, CallbackInfoReturnable<Integer> cir) {
        // Sentinel -1: no range was recorded, so the vanilla body runs.
        if (this.bcc$scanHeight < 0) {
            return;
        }

        SurfaceLevelCache cache = this.bcc$surfaceLevels;

        if (cache != null) {
            // Integer.MIN_VALUE is treated as no cached entry.
            int cached = cache.get(packedColumnPos);

            if (cached != Integer.MIN_VALUE) {
                cir.setReturnValue(cached);
                return;
            }
        }

        int x = ColumnPos.getX(packedColumnPos);
        int z = ColumnPos.getZ(packedColumnPos);
        int minY = this.bcc$scanMinY;
        // Integer.MAX_VALUE is returned when no sample exceeds the threshold.
        int level = Integer.MAX_VALUE;

        // Starts at minY + height and steps down by cellHeight. For example, minY 0, height 128
        // and cellHeight 8 sample 128, 120, …, 0, which is 17 samples; a height of 0 samples only
        // minY.
        for (int y = minY + this.bcc$scanHeight; y >= minY; y -= this.cellHeight) {
            // The first sample from the top that exceeds the threshold wins, so the result is the
            // highest such cell-aligned Y.
            if (this.initialDensityNoJaggedness.compute(new DensityFunction.SinglePointContext(x, y, z)) > PreliminarySurface.THRESHOLD) {
                level = y;
                break;
            }
        }

        if (cache != null) {
            // Misses are cached as Integer.MAX_VALUE too, so a column with no surface in range is
            // not scanned again.
            cache.put(packedColumnPos, level);
        }

        cir.setReturnValue(level);
    }
}
