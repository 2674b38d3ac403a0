// Stand-in for Minecraft's PlayerChunkSender, not the real one: sends one player's pending columns, nearest first, each tick; no column packet itself.
package net.minecraft.server.network;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.DebugPackets;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class PlayerChunkSender {
    private final LongSet pendingChunks = new LongOpenHashSet();

    public void markChunkPendingToSend(LevelChunk chunk) {
        pendingChunks.add(chunk.getPos().toLong());
    }

    /**
     * Sends every pending column in one call, where Minecraft sends only as many as the client's
     * batch allowance permits.
     */
    public void sendNextChunks(ServerPlayer player) {
        ChunkPos center = player.chunkPosition();
        ServerLevel level = player.serverLevel();
        List<Long> order = new ArrayList<>(pendingChunks);
        order.sort(Comparator.comparingInt(pos -> center.getChessboardDistance(ChunkPos.getX(pos), ChunkPos.getZ(pos))));
        for (long pos : order) {
            LevelChunk chunk = level.getChunkSource().getChunkNow(ChunkPos.getX(pos), ChunkPos.getZ(pos));
            if (chunk != null) sendChunk(player.connection, level, chunk);
        }
        pendingChunks.clear();
    }

    private static void sendChunk(ServerGamePacketListenerImpl packetListener, ServerLevel level, LevelChunk chunk) {
        DebugPackets.sendPoiPacketsForChunk(level, chunk.getPos());
    }

    public void dropChunk(ServerPlayer player, ChunkPos chunkPos) {
        if (!pendingChunks.remove(chunkPos.toLong())) player.connection.send(new ClientboundForgetLevelChunkPacket(chunkPos));
    }
}
