/*
 * Applies the cubic band height range to DH's server level wrapper. Levels that are not cubic get
 * the wrapped getters' own results.
 */
package dev.galvimex.bettercubicchunks.mixin.compat.distanthorizons;

import dev.galvimex.bettercubicchunks.compat.dh.DhBands;
import dev.galvimex.bettercubicchunks.core.CubicDimensions;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Override DH's height reads on cubic levels with the vertical range given by
 * {@link DhBands}.
 */
@Mixin(targets = "com.seibel.distanthorizons.common.wrappers.world.ServerLevelWrapper", remap = false)
public abstract class ServerLevelWrapperMixin {

    @Shadow @Final private ServerLevel level;

    @Inject(method = "getMaxHeight()I", at = @At("HEAD"), cancellable = true)
    private void bcc$bandHeight(CallbackInfoReturnable<Integer> cir) {
        // Setting the return value at HEAD cancels the wrapped getter, so for a cubic level DH
        // never reads the world's build height.
        if (CubicDimensions.isCubic(level)) cir.setReturnValue(DhBands.maxYExclusive(level));
    }

    @Inject(method = "getMinHeight()I", at = @At("HEAD"), cancellable = true)
    private void bcc$bandMin(CallbackInfoReturnable<Integer> cir) {
        // Paired with the top above, so DH takes the band's lowest Y from DhBands instead of the
        // level's minimum build height.
        if (CubicDimensions.isCubic(level)) cir.setReturnValue(DhBands.minY(level));
    }
}
