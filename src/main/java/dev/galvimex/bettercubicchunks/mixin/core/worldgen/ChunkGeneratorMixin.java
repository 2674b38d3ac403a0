/*
 * Inside a cube generation region, each placed feature gets a salt from its registry identity,
 * handed to the region before the feature is placed during biome decoration. The class also lets a
 * stacked biome source take over what getBiomeSource returns. The stacked source is set and read
 * through the IStackedGenerator methods. While it is non-null, getBiomeSource returns it and skips
 * the vanilla body. bcc$originalBiomeSource still reads the shadowed field, so callers can reach
 * the generator's own source during the override. Setting the stacked source back to null restores
 * vanilla behaviour.
 */
package dev.galvimex.bettercubicchunks.mixin.core.worldgen;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.galvimex.bettercubicchunks.worldgen.IStackedGenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChunkGenerator.class)
public abstract class ChunkGeneratorMixin implements IStackedGenerator {
    /**
     * Biome source the generator was built with; bcc$originalBiomeSource reads this field directly
     * rather than calling getBiomeSource, so the override does not hide it.
     */
    @Shadow
    @Final
    protected BiomeSource biomeSource;

    /**
     * Null means no override, which is the state every generator starts in until
     * bcc$setStackedBiomeSource is called.
     */
    @Unique
    @Nullable
    private BiomeSource bcc$stackedBiomeSource;

    /**
     * Every placeWithBiomeCheck call made by applyBiomeDecoration passes through here, once per
     * placed feature per decoration step.
     */
    @WrapOperation(method = "applyBiomeDecoration", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/levelgen/placement/PlacedFeature;placeWithBiomeCheck(Lnet/minecraft/world/level/WorldGenLevel;Lnet/minecraft/world/level/chunk/ChunkGenerator;Lnet/minecraft/util/RandomSource;Lnet/minecraft/core/BlockPos;)Z"))
    private boolean bcc$saltFeature(PlacedFeature feature, WorldGenLevel level, ChunkGenerator generator,
                                    RandomSource random, BlockPos pos, Operation<Boolean> original) {
        // The salt is computed only for cube regions; any other WorldGenLevel goes straight to the
        // original call with nothing passed to it.
        if (level instanceof dev.galvimex.bettercubicchunks.server.gen.CubeGenRegion window) {
            // Mix the feature's registry identity into the placement salt so
            // features anchored to the same chunk draw different streams.
            ResourceLocation id = level.registryAccess()
                    .registryOrThrow(Registries.PLACED_FEATURE)
                    .getKey(feature);

            // A registered feature's salt is its id hash times 0x100000001B3L. For example, an id
            // hash of 1 gives 0x100000001B3, and overflow wraps silently in the long. An
            // unregistered feature falls back to its configured feature's registry key hash, or
            // zero when that is unregistered too.
            long salt = id == null
                    ? feature.feature().unwrapKey().map(k -> (long) k.location().hashCode()).orElse(0L)
                    : (long) id.hashCode() * 0x100000001B3L;

            // Called before the wrapped placement runs, so the region already holds this feature's
            // salt when the feature's placement starts.
            window.beginFeature(salt);
        }

        // The position, random and generator are passed on untouched; only the region is told the
        // salt.
        return original.call(feature, level, generator, random, pos);
    }

    /**
     * Injected at HEAD and cancellable: setting a return value skips the vanilla getter entirely.
     */
    @Inject(method = "getBiomeSource", at = @At("HEAD"), cancellable = true)
    private void bcc$stackedBiomes(CallbackInfoReturnable<BiomeSource> cir) {
        // Reads the field once so the null check and the returned value use the same reference.
        BiomeSource stacked = this.bcc$stackedBiomeSource;
        if (stacked != null) {
            // Only a non-null stacked source cancels; otherwise the vanilla getter returns
            // biomeSource.
            cir.setReturnValue(stacked);
        }
    }

    /**
     * Passing null removes the override.
     */
    @Override
    public void bcc$setStackedBiomeSource(@Nullable BiomeSource source) {
        this.bcc$stackedBiomeSource = source;
    }

    @Override
    @Nullable
    public BiomeSource bcc$stackedBiomeSource() {
        return this.bcc$stackedBiomeSource;
    }

    @Override
    public BiomeSource bcc$originalBiomeSource() {
        return this.biomeSource;
    }
}
