package dev.galvimex.bettercubicchunks.mixin.compat.distanthorizons;

import com.seibel.distanthorizons.core.multiplayer.server.ServerPlayerState;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Wires the network handlers of a server level only once per player state; every later
 * registration for the same player state on this level is cancelled.
 */
@Mixin(targets = "com.seibel.distanthorizons.core.level.AbstractDhServerLevel", remap = false)
public abstract class AbstractDhServerLevelMixin {

	/**
	 * The set belongs to this level instance. Weak keys let a player state drop out once nothing
	 * else holds it.
	 */
	@Unique
	private final Set<ServerPlayerState> bcc$wiredPlayers = Collections.newSetFromMap(new WeakHashMap<>());

	@Inject(method = "registerNetworkHandlers", at = @At("HEAD"), cancellable = true)
	private void bcc$wireOnce(ServerPlayerState playerState, CallbackInfo ci) {
		// The check and the insert happen under one lock, so two registrations for the same player
		// state cannot both pass.
		synchronized (this.bcc$wiredPlayers) {
			// add returns false for a state already present. Every call after the first is
			// cancelled before the original body runs.
			if (!this.bcc$wiredPlayers.add(playerState)) {
				ci.cancel();
			}
		}
	}
}
