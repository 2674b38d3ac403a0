/*
 * Routes DH's server handling of a player moving between levels into band tracking whenever a
 * cubic level is involved. The hook runs at HEAD and acts only after every wrapper has unwrapped
 * to its Minecraft type.
 */
package dev.galvimex.bettercubicchunks.mixin.compat.distanthorizons;

import com.seibel.distanthorizons.core.world.DhApiWorldProxy;
import com.seibel.distanthorizons.core.wrapperInterfaces.misc.IServerPlayerWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IServerLevelWrapper;

import dev.galvimex.bettercubicchunks.compat.dh.DhBandTracker;
import dev.galvimex.bettercubicchunks.compat.dh.DhHooks;
import dev.galvimex.bettercubicchunks.core.CubicDimensions;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Takes over DH's player level-change handling whenever the origin or destination level is
 * cubic, passing the change to {@link DhBandTracker} unless the DH world is read-only.
 */
@Mixin(targets = "com.seibel.distanthorizons.core.api.internal.ServerApi", remap = false)
public abstract class ServerApiMixin {

	@Inject(method = "serverPlayerLevelChangeEvent", at = @At("HEAD"), cancellable = true)
	private void bcc$bandLevelChange(IServerPlayerWrapper playerWrapper,
			IServerLevelWrapper originWrapper, IServerLevelWrapper destinationWrapper, CallbackInfo ci) {
		// A missing bridge, or any wrapper around another type, leaves DH's own handler to run.
		if (DhHooks.bridge() == null
				|| !(originWrapper.getWrappedMcObject() instanceof ServerLevel origin)
				|| !(destinationWrapper.getWrappedMcObject() instanceof ServerLevel destination)
				|| !(playerWrapper.getWrappedMcObject() instanceof ServerPlayer player)) return;
		// Moves between two non-cubic levels stay with DH.
		if (!CubicDimensions.isCubic(origin) && !CubicDimensions.isCubic(destination)) return;

		// The event is cancelled before the read-only test, so in a read-only DH world neither
		// DH's handler nor DhBandTracker sees the move.
		ci.cancel();
		if (DhApiWorldProxy.INSTANCE.tryGetReadOnly()) return;
		DhBandTracker.onPlayerChangedLevel(player, origin, destination);
	}
}
