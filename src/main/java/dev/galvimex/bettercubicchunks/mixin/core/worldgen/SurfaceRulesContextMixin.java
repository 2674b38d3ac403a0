/*
 * Redirects the Suppliers.memoize call in SurfaceRules.Context.updateY so that no new memoizing
 * supplier is built for each block. Instead, one LazyBiome per context is created on first use
 * from the context's biome getter and its mutable position. On every call, at moves that LazyBiome
 * to the block being updated, and it is then returned.
 */
package dev.galvimex.bettercubicchunks.mixin.core.worldgen;

import com.google.common.base.Supplier;

import dev.galvimex.bettercubicchunks.worldgen.LazyBiome;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Replaces the memoized biome supplier {@code SurfaceRules.Context.updateY}
 * creates for every block with a {@link LazyBiome} kept per context and
 * moved to the current block.
 */
@Mixin(targets = "net.minecraft.world.level.levelgen.SurfaceRules$Context")
public abstract class SurfaceRulesContextMixin {
    /**
     * Passed to the LazyBiome on its first creation, along with the context's mutable position.
     */
    @Shadow @Final
    private Function<BlockPos, Holder<Biome>> biomeGetter;
    @Shadow @Final
    BlockPos.MutableBlockPos pos;

    @Unique
    private LazyBiome bcc$biome;

    @Redirect(
        method = "updateY",
        at = @At(value = "INVOKE", target = "Lcom/google/common/base/Suppliers;memoize(Lcom/google/common/base/Supplier;)Lcom/google/common/base/Supplier;", remap = false),
        require = 0
    )
    private Supplier<Holder<Biome>> bcc$movedLookup(Supplier<Holder<Biome>> perBlock,
                                                    int stoneDepthAbove, int stoneDepthBelow, int waterHeight,
                                                    int pBlockX, int pBlockY, int pBlockZ) {

        // Created lazily on the first updateY call and reused for every later block of this
        // context.
        LazyBiome biome = this.bcc$biome;

        if (biome == null) {
            biome = new LazyBiome(this.biomeGetter, this.pos);
            this.bcc$biome = biome;
        }

        // The per-block supplier vanilla built is not used; the shared LazyBiome is moved to the
        // block's coordinates and returned in its place.
        return biome.at(pBlockX, pBlockY, pBlockZ);
    }
}
