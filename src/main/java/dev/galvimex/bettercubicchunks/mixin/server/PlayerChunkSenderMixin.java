package dev.galvimex.bettercubicchunks.mixin.server;

import dev.galvimex.bettercubicchunks.net.CubicColumnPayload;
import dev.galvimex.bettercubicchunks.platform.Services;
import dev.galvimex.bettercubicchunks.server.CubicServerLevel;
import dev.galvimex.bettercubicchunks.server.ICubicServerLevel;

import net.minecraft.network.protocol.game.DebugPackets;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.PlayerChunkSender;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Swaps the chunk-data packet for the cubic one. Cancels the vanilla packet entirely if we
 * have state for the target level.
 */
@Mixin(PlayerChunkSender.class)
public abstract class PlayerChunkSenderMixin {
    /**
     * Sends the cubic column payload instead of the vanilla chunk packet and registers the
     * column as sent to the player.
     */
    @Inject(method = "sendChunk", at = @At("HEAD"), cancellable = true)
    @SuppressWarnings("null")
    private static void bcc$sendCubicColumn(ServerGamePacketListenerImpl connection, ServerLevel level,
            LevelChunk chunk, CallbackInfo ci) {
        // Levels without cubic state keep the vanilla chunk packet; only cubic levels reach the
        // cancel below.
        CubicServerLevel cubic = ((ICubicServerLevel) level).bcc$cubic();
        if (cubic == null) {
            return;
        }
        // Cancelling at HEAD skips the whole vanilla body, so anything vanilla still needs from it
        // has to be repeated here.
        ci.cancel();
        Services.NETWORK.sendToPlayer(connection.player, CubicColumnPayload.of(chunk));
        // Registered only after the payload has been handed to the network service, so the column
        // counts as sent once its data is on its way.
        cubic.onColumnSent(connection.player, chunk.getPos());
        // Repeats the debug POI send that the cancelled vanilla method would have made.
        DebugPackets.sendPoiPacketsForChunk(level, chunk.getPos());
    }

    /**
     * Forget a column's cubes when the player stops tracking it.
     */
    @Inject(method = "dropChunk", at = @At("HEAD"))
    private void bcc$dropCubes(ServerPlayer player, ChunkPos pos, CallbackInfo ci) {
        CubicServerLevel cubic = ((ICubicServerLevel) player.serverLevel()).bcc$cubic();
        // Runs at HEAD and does not cancel, so vanilla's own drop still follows.
        if (cubic != null) {
            cubic.onColumnDropped(player, pos);
        }
    }
}
