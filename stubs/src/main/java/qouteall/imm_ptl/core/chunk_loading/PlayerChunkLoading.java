// Stand-in for Immersive Portals' PlayerChunkLoading, not the real one: the path a column is sent to a player by; no column packet itself.
package qouteall.imm_ptl.core.chunk_loading;

import net.minecraft.network.protocol.game.DebugPackets;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.chunk.LevelChunk;

public class PlayerChunkLoading {
    public static void sendChunkPacket(ServerGamePacketListenerImpl listener, ServerLevel level, LevelChunk chunk) {
        DebugPackets.sendPoiPacketsForChunk(level, chunk.getPos());
    }
}
