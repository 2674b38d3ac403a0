package dev.galvimex.bettercubicchunks.mixin.compat.immersive_portals;

import dev.galvimex.bettercubicchunks.net.CubicColumnPayload;
import dev.galvimex.bettercubicchunks.platform.Services;
import dev.galvimex.bettercubicchunks.server.CubicServerLevel;
import dev.galvimex.bettercubicchunks.server.ICubicServerLevel;

import net.minecraft.network.protocol.game.DebugPackets;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Immersive Portals sends chunk columns through its own packet path. For
 * cubic levels the cubic column payload is sent instead and the column is
 * registered as sent to the player.
 */
@Mixin(targets = "qouteall.imm_ptl.core.chunk_loading.PlayerChunkLoading", remap = false)
public abstract class ImmPtlPlayerChunkLoadingMixin
{
    @Inject(method = "sendChunkPacket", at = @At("HEAD"), cancellable = true)
    private static void bcc$sendCubicColumn(
        ServerGamePacketListenerImpl listener,
        ServerLevel level,
        LevelChunk chunk,
        CallbackInfo ci
    )
    {
        CubicServerLevel cubic = ((ICubicServerLevel) level).bcc$cubic();
        if (cubic == null)
        {
            return;
        }
        ci.cancel();
        Services.NETWORK.sendToPlayer(listener.player, CubicColumnPayload.of(chunk));
        cubic.onColumnSent(listener.player, chunk.getPos());
        // POI debug data for the column, as the cancelled path would send it.
        DebugPackets.sendPoiPacketsForChunk(level, chunk.getPos());
    }
}
