// Stand-in for Minecraft's PlayerChunkSender, not the real one: sends columns to one player; sends no packets itself.
package net.minecraft.server.network;

import net.minecraft.network.protocol.game.DebugPackets;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class PlayerChunkSender {
    private static void sendChunk(ServerGamePacketListenerImpl packetListener, ServerLevel level, LevelChunk chunk) {
        DebugPackets.sendPoiPacketsForChunk(level, chunk.getPos());
    }

    public void dropChunk(ServerPlayer player, ChunkPos chunkPos) {
    }
}
