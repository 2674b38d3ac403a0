// Stand-in for Immersive Portals' PlayerChunkLoading, not the real one: the path a column is sent to a player by (no column packet itself), and the chunk-loading pass the server runs each tick: each loaded column in a player's portal loader rings that the game has not sent the player (another level, or outside its view distance) is sent once.
package qouteall.imm_ptl.core.chunk_loading;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.protocol.game.DebugPackets;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public class PlayerChunkLoading {
    /** The columns each player was sent through its portals, by level; one that leaves the rings, unloads or comes into the game's view is sent again when it is back. */
    private static final Map<ServerPlayer, Map<ResourceKey<Level>, LongSet>> SENT = new WeakHashMap<>();

    public static void sendChunkPacket(ServerGamePacketListenerImpl listener, ServerLevel level, LevelChunk chunk) {
        DebugPackets.sendPoiPacketsForChunk(level, chunk.getPos());
    }

    public static void tick(MinecraftServer server) {
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
            Map<ResourceKey<Level>, LongSet> before = SENT.getOrDefault(player, Map.of());
            Map<ResourceKey<Level>, LongSet> now = new HashMap<>();
            ChunkLoader direct = ChunkVisibility.playerDirectLoader(player);
            ChunkVisibility.foreachBaseChunkLoaders(player, loader -> {
                ServerLevel level = server.getLevel(loader.dimension());
                if (loader.equals(direct) || level == null) return;
                LongSet sentBefore = before.getOrDefault(loader.dimension(), LongSet.of());
                LongSet sent = now.computeIfAbsent(loader.dimension(), key -> new LongOpenHashSet());
                for (int x = loader.x() - loader.radius(); x <= loader.x() + loader.radius(); x++) {
                    for (int z = loader.z() - loader.radius(); z <= loader.z() + loader.radius(); z++) {
                        LevelChunk chunk = level.getChunkSource().getChunkNow(x, z);
                        if (chunk == null || level.getChunkSource().chunkMap.getPlayers(chunk.getPos(), false).contains(player)
                                || !sent.add(ChunkPos.asLong(x, z))) continue;
                        if (!sentBefore.contains(ChunkPos.asLong(x, z))) sendChunkPacket(player.connection, level, chunk);
                    }
                }
            });
            SENT.put(player, now);
        }
    }
}
