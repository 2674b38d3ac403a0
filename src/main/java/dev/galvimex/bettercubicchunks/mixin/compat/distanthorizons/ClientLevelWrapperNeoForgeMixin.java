/*
 * Adjusts DH's NeoForge client level wrapper for cubic levels and leaves every other level to DH's
 * own code. The instance hooks run at HEAD and, for a cubic level, set the return value, which
 * cancels the wrapped getter. The ceiling hook can only force true. The two static lookups swap
 * DH's plain wrapper for a band wrapper from DhBandRegistry or DhClientBands, and do so only while
 * DhHooks.bridge() is present.
 */
package dev.galvimex.bettercubicchunks.mixin.compat.distanthorizons;

import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

import dev.galvimex.bettercubicchunks.compat.dh.DhBandRegistry;
import dev.galvimex.bettercubicchunks.compat.dh.DhBands;
import dev.galvimex.bettercubicchunks.compat.dh.DhClientBands;
import dev.galvimex.bettercubicchunks.compat.dh.DhHooks;
import dev.galvimex.bettercubicchunks.compat.dh.IBccDhBandLevel;
import dev.galvimex.bettercubicchunks.core.CubicDimensions;

import net.minecraft.client.multiplayer.ClientLevel;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.seibel.distanthorizons.common.wrappers.world.ClientLevelWrapper_neoforge", remap = false)
public abstract class ClientLevelWrapperNeoForgeMixin {

    @Shadow @Final private ClientLevel level;

    @Inject(method = "getMaxHeight()I", at = @At("HEAD"), cancellable = true)
    private void bcc$bandHeight(CallbackInfoReturnable<Integer> cir) {
        // For a cubic level the wrapped getter never runs, so DH takes the band top from DhBands
        // instead of the world's build height.
        if (CubicDimensions.isCubic(level)) cir.setReturnValue(DhBands.maxYExclusive(level));
    }

    @Inject(method = "getMinHeight()I", at = @At("HEAD"), cancellable = true)
    private void bcc$bandMin(CallbackInfoReturnable<Integer> cir) {
        if (CubicDimensions.isCubic(level)) cir.setReturnValue(DhBands.minY(level));
    }

    // Bands that end at or below sea level are reported as having a ceiling; other bands keep
    // the plain wrapper's answer.
    @Inject(method = "hasCeiling()Z", at = @At("HEAD"), cancellable = true)
    private void bcc$undergroundBandHasCeiling(CallbackInfoReturnable<Boolean> cir) {
        // The band is taken from this wrapper itself, so a band wrapper and the plain one can
        // answer differently. With sea level 63, a band ending at 64 keeps the plain answer, while
        // a band ending at 0 gets a ceiling.
        if (CubicDimensions.isCubic(level)
                && DhBands.maxYExclusive(level, DhBands.bandOf((ILevelWrapper) this)) <= level.getSeaLevel())
            cir.setReturnValue(true);
    }

    // Replaces the plain wrapper of a cubic level with the wrapper of the client's current
    // vertical band, so each band is seen by DH as its own world.
    @Inject(method = "getWrapper(Lnet/minecraft/client/multiplayer/ClientLevel;Z)Lcom/seibel/distanthorizons/core/wrapperInterfaces/world/IClientLevelWrapper;",
            at = @At("RETURN"), cancellable = true, remap = true)
    private static void bcc$bandWrapper(@Nullable ClientLevel level, boolean bypassLevelKeyManager,
                                        CallbackInfoReturnable<IClientLevelWrapper> cir) {
        // A bypass request, a null level, or a lookup made while DhBandRegistry.resolvingPlain()
        // is true keeps DH's own result untouched.
        if (bypassLevelKeyManager || level == null || DhBandRegistry.resolvingPlain()) return;
        if (DhHooks.bridge() == null || !CubicDimensions.isCubic(level)) return;

        // Injected at RETURN, so DH has already built the plain wrapper that the registry receives
        // as the base.
        IClientLevelWrapper plain = cir.getReturnValue();
        if (plain == null) return;
        int band = DhClientBands.currentBand(level);
        // Band 0 keeps the plain wrapper.
        if (band == 0) return;

        ILevelWrapper resolved = DhBandRegistry.wrapper(level, band, plain);
        // A registry result that is null or not an IClientLevelWrapper leaves the plain wrapper in
        // place.
        if (resolved instanceof IClientLevelWrapper clientWrapper) {
            cir.setReturnValue(clientWrapper);
        }
    }

    // Keeps a wrapper that already matches the current band of this level; otherwise, when a
    // band is active or a band wrapper was passed in, answers with the current band's wrapper.
    @Inject(method = "getWrapperIfDifferent(Lcom/seibel/distanthorizons/core/wrapperInterfaces/world/IClientLevelWrapper;Lnet/minecraft/client/multiplayer/ClientLevel;)Lcom/seibel/distanthorizons/core/wrapperInterfaces/world/IClientLevelWrapper;",
            at = @At("HEAD"), cancellable = true, remap = true)
    private static void bcc$bandIfDifferent(@Nullable IClientLevelWrapper wrapper, ClientLevel level,
                                            CallbackInfoReturnable<IClientLevelWrapper> cir) {
        if (level == null || DhHooks.bridge() == null) return;
        if (!CubicDimensions.isCubic(level)) return;

        int band = DhClientBands.currentBand(level);
        // All four checks must hold: a band wrapper, around this same level, for the current band,
        // built on the plain wrapper the registry holds now. A band wrapper left over from an
        // older plain wrapper fails the last check and is replaced below.
        if (wrapper instanceof IBccDhBandLevel bandLevel && wrapper.getWrappedMcObject() == level
                && bandLevel.bcc$band() == band && bandLevel.bcc$base() == DhBandRegistry.plainWrapper(level)) {
            cir.setReturnValue(wrapper);
            return;
        }

        // Band 0 with a plain wrapper falls through to DH's original method. A band wrapper is
        // always resolved again, so after a return to band 0 it is swapped for whatever
        // currentWrapper gives.
        if (band != 0 || wrapper instanceof IBccDhBandLevel) {
            ILevelWrapper resolved = DhClientBands.currentWrapper(level);
            if (resolved instanceof IClientLevelWrapper clientWrapper) {
                cir.setReturnValue(clientWrapper);
            }
        }
    }
}
