/*
 * Swaps the level reported by DH's server player wrapper for that player's band wrapper from
 * DhBandTracker while the player is in a cubic level. Otherwise DH's own level wrapper is
 * returned.
 */
package dev.galvimex.bettercubicchunks.mixin.compat.distanthorizons;

import com.seibel.distanthorizons.core.wrapperInterfaces.world.IServerLevelWrapper;

import dev.galvimex.bettercubicchunks.compat.dh.DhBandTracker;
import dev.galvimex.bettercubicchunks.core.CubicDimensions;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * On cubic levels, answer the player's level with the band wrapper tracked for that player,
 * when there is one.
 */
@Mixin(targets = "com.seibel.distanthorizons.common.wrappers.misc.ServerPlayerWrapper", remap = false)
public abstract class ServerPlayerWrapperMixin {

    /**
     * The player passed to DhBandTracker is reached through this connection.
     */
    @Shadow @Final private ServerGamePacketListenerImpl connection;

    @Inject(method = "getLevel", at = @At("RETURN"), cancellable = true)
    private void bcc$bandLevel(CallbackInfoReturnable<IServerLevelWrapper> cir) {
        // Injected at RETURN, so DH's own lookup picks the level first. Only its Minecraft level
        // is used for the cubic test and the tracker.
        IServerLevelWrapper plain = cir.getReturnValue();
        if (plain == null || !(plain.getWrappedMcObject() instanceof ServerLevel level)) return;
        if (!CubicDimensions.isCubic(level)) return;

        IServerLevelWrapper band = DhBandTracker.wrapperFor(connection.player, level);
        // A null from the tracker keeps DH's plain wrapper.
        if (band != null) cir.setReturnValue(band);
    }
}
