// Stand-in for Minecraft's DebugPackets, not the real one: debug packets; sends none.
package net.minecraft.network.protocol.game;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public class DebugPackets {
    public static void sendPoiPacketsForChunk(ServerLevel level, ChunkPos chunkPos) {
    }
}
