/*
 * Keeps each player's vertical view distance. It starts at the configured default when the player
 * object is built, can be read and set through ICubicServerPlayer, and is copied from the old
 * player object in restoreFrom so the value carries over when vanilla rebuilds the player.
 */
package dev.galvimex.bettercubicchunks.mixin.server;

import dev.galvimex.bettercubicchunks.config.BccConfig;
import dev.galvimex.bettercubicchunks.server.net.ServerNetHandlers;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stores the per-player requested vertical view distance.
 */
@Mixin(ServerPlayer.class)
public abstract class ServerPlayerMixin implements ServerNetHandlers.ICubicServerPlayer {
    /**
     * Read from the config when the player object is built, so a later config change reaches
     * existing players only through the setter.
     */
    @Unique private int bcc$verticalViewDistance = BccConfig.get().verticalViewDistance();

    @Override
    public int bcc$verticalViewDistance() {
        return bcc$verticalViewDistance;
    }

    @Override
    public void bcc$setVerticalViewDistance(int distance) {
        // Stored exactly as given; no range is applied here.
        this.bcc$verticalViewDistance = distance;
    }

    @Inject(method = "restoreFrom", at = @At("TAIL"))
    private void bcc$restore(ServerPlayer that, boolean keepEverything, CallbackInfo ci) {
        // Copied regardless of keepEverything.
        bcc$verticalViewDistance = ((ServerNetHandlers.ICubicServerPlayer) that).bcc$verticalViewDistance();
    }
}
