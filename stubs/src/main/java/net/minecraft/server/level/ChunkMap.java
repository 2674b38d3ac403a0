// Stand-in for Minecraft's ChunkMap, not the real one: the holders of a level's loaded columns by packed position.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;

public class ChunkMap {
    final Long2ObjectLinkedOpenHashMap<ChunkHolder> holders = new Long2ObjectLinkedOpenHashMap<>();
    final ServerLevel level;
    private int serverViewDistance = 10;

    public ChunkMap() {
        this(null);
    }

    ChunkMap(ServerLevel level) {
        this.level = level;
    }

    protected ChunkHolder getVisibleChunkIfPresent(long chunkPos) {
        return holders.get(chunkPos);
    }

    protected ChunkHolder getUpdatingChunkIfPresent(long chunkPos) {
        return holders.get(chunkPos);
    }

    protected Iterable<ChunkHolder> getChunks() {
        return holders.values();
    }

    protected IntSupplier getChunkQueueLevel(long chunkPos) {
        return () -> 0;
    }

    private boolean save(ChunkAccess chunk) {
        if (!chunk.isUnsaved()) return false;
        chunk.setUnsaved(false);
        return true;
    }

    protected void saveAllChunks(boolean flush) {
        for (ChunkHolder holder : holders.values()) {
            if (holder.getLatestChunk() != null) save(holder.getLatestChunk());
        }
    }

    protected void setServerViewDistance(int viewDistance) {
        this.serverViewDistance = viewDistance;
    }

    int getPlayerViewDistance(ServerPlayer player) {
        return serverViewDistance;
    }

    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean boundaryOnly) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            int d = player.chunkPosition().getChessboardDistance(pos.x, pos.z);
            if (boundaryOnly ? d == serverViewDistance : d <= serverViewDistance) out.add(player);
        }
        return out;
    }
}
