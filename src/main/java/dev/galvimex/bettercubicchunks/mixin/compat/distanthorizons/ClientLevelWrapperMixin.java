/*
 * Makes DH's client level wrapper report band-limited heights for a cubic ClientLevel and
 * exchanges DH's plain wrapper for the current band's wrapper. The height hooks answer at HEAD.
 * getWrapper lets DH resolve its plain wrapper first, then fetches through DhBandRegistry the
 * wrapper for the band DhClientBands marks as current. getWrapperIfDifferent keeps a given wrapper
 * only while it still matches that band and base. Band 0 is left to the plain wrapper.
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

/**
 * Clips the height range of a cubic client level to its DH band and hands out the wrapper of the
 * current band instead of the plain one.
 */
@Mixin(targets = "com.seibel.distanthorizons.common.wrappers.world.ClientLevelWrapper", remap = false)
public abstract class ClientLevelWrapperMixin
{

	/**
	 * The Minecraft level behind this wrapper; the instance hooks act only when it is cubic.
	 */
	@Shadow
	@Final
	private ClientLevel level;

	@Inject(method = "getMaxHeight()I", at = @At("HEAD"), cancellable = true)
	private void bcc$bandHeight(final CallbackInfoReturnable<Integer> cir)
	{
		if (CubicDimensions.isCubic(this.level))
			cir.setReturnValue(DhBands.maxYExclusive(this.level));
	}

	@Inject(method = "getMinHeight()I", at = @At("HEAD"), cancellable = true)
	private void bcc$bandMin(final CallbackInfoReturnable<Integer> cir)
	{
		if (CubicDimensions.isCubic(this.level))
			cir.setReturnValue(DhBands.minY(this.level));
	}

	// A band that ends at or below sea level is reported as having a ceiling.

	@Inject(method = "hasCeiling()Z", at = @At("HEAD"), cancellable = true)
	private void bcc$undergroundBandHasCeiling(final CallbackInfoReturnable<Boolean> cir)
	{
		// Example: with sea level 63, a band whose exclusive top is 0 gives 0 <= 63, so a ceiling
		// is reported; otherwise DH decides.
		if (CubicDimensions.isCubic(this.level)
				&& DhBands.maxYExclusive(this.level, DhBands.bandOf((ILevelWrapper) (Object) this)) <= this.level.getSeaLevel())
			cir.setReturnValue(true);
	}

	@Inject(method = "getWrapper(Lnet/minecraft/client/multiplayer/ClientLevel;Z)Lcom/seibel/distanthorizons/core/wrapperInterfaces/world/IClientLevelWrapper;",
		at = @At("RETURN"), cancellable = true, remap = true)
	private static void bcc$bandWrapper(@Nullable final ClientLevel level, final boolean bypassLevelKeyManager,
										final CallbackInfoReturnable<IClientLevelWrapper> cir)
	{
		// A bypass request or a null level keeps whatever DH resolved.
		if (bypassLevelKeyManager || level == null) return;
		// Only cubic levels get a band wrapper, and not while the plain wrapper is being resolved.
		if (DhBandRegistry.resolvingPlain() || DhHooks.bridge() == null || !CubicDimensions.isCubic(level)) return;
		final IClientLevelWrapper plain = cir.getReturnValue();
		if (plain == null) return;
		final int band = DhClientBands.currentBand(level);
		// Band 0 keeps the plain wrapper DH returned.
		if (band == 0) return;
		// The plain wrapper is passed in with level and band; the result replaces DH's answer only
		// if it is a client wrapper.
		final ILevelWrapper wrapper = DhBandRegistry.wrapper(level, band, plain);
		if (wrapper instanceof IClientLevelWrapper client)
			cir.setReturnValue(client);
	}

	@Inject(method = "getWrapperIfDifferent(Lcom/seibel/distanthorizons/core/wrapperInterfaces/world/IClientLevelWrapper;"
			+ "Lnet/minecraft/client/multiplayer/ClientLevel;)Lcom/seibel/distanthorizons/core/wrapperInterfaces/world/IClientLevelWrapper;",
		at = @At("HEAD"), cancellable = true, remap = true)
	private static void bcc$bandIfDifferent(@Nullable final IClientLevelWrapper wrapper, final ClientLevel level,
											final CallbackInfoReturnable<IClientLevelWrapper> cir)
	{
		if (level == null || DhHooks.bridge() == null || !CubicDimensions.isCubic(level)) return;
		final int band = DhClientBands.currentBand(level);
		// Keeps the given wrapper when it is a band wrapper of this same level, on the current
		// band, and resting on the level's present plain wrapper; a stale band or base fails.
		if (wrapper instanceof IBccDhBandLevel bandLevel && wrapper.getWrappedMcObject() == level
				&& bandLevel.bcc$band() == band && bandLevel.bcc$base() == DhBandRegistry.plainWrapper(level))
			cir.setReturnValue(wrapper);
		else if (band != 0 || wrapper instanceof IBccDhBandLevel)
		{
			// The given wrapper is not the current band's, so hand out the current one.
			final ILevelWrapper current = DhClientBands.currentWrapper(level);
			// If the current wrapper is not a client wrapper, DH's own comparison runs, as it does
			// for a plain wrapper while band 0 is current.
			if (current instanceof IClientLevelWrapper client)
				cir.setReturnValue(client);
		}
	}
}
