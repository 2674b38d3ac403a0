// Stand-in for Minecraft's ChunkMap, not the real one: the holders of a level's loaded columns by packed position; loads and drops the ticketed ones, one NBT file per column (read back as an imposter around the stored column; a new column goes through the generation steps to a full one); hands joined players the loaded columns in their view.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntSupplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkPyramid;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.WorldGenContext;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;

public class ChunkMap {
    final Long2ObjectLinkedOpenHashMap<ChunkHolder> holders = new Long2ObjectLinkedOpenHashMap<>();
    final ServerLevel level;
    private int serverViewDistance = 10;
    private final LongSet ticketed = new LongOpenHashSet();
    final Map<ServerPlayer, LongSet> playerMap = new LinkedHashMap<>();
    Path storageFolder;

    public ChunkMap() {
        this(null);
    }

    ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /**
     * Visible and updating lookups read the same map here. The game keeps a separate updating map,
     * whose changes become visible only after a later promotion step.
     */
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
        if (storageFolder == null) return true;
        CompoundTag tag = ChunkSerializer.write(level, chunk);
        try {
            Files.createDirectories(storageFolder);
            try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(columnFile(chunk.getPos())))) {
                NbtIo.write(tag, out);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save column " + chunk.getPos(), e);
        }
        return true;
    }

    private Path columnFile(ChunkPos pos) {
        // Each column gets its own uncompressed NBT file here. The game packs columns into
        // compressed region files of 32 by 32 columns each.
        return storageFolder.resolve("c." + pos.x + "." + pos.z + ".nbt");
    }

    private LevelChunk loadColumn(ChunkPos pos) {
        Path file = storageFolder == null ? null : columnFile(pos);
        ProtoChunk chunk;
        if (file == null || !Files.exists(file)) {
            chunk = new ProtoChunk(pos, UpgradeData.EMPTY, level, level.registryAccess() == null ? null : level.registryAccess().registryOrThrow(Registries.BIOME), null);
        } else {
            try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
                chunk = ChunkSerializer.read(level, null, null, pos, NbtIo.read(in, NbtAccounter.unlimitedHeap()));
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read column " + pos, e);
            }
        }
        if (chunk instanceof ImposterProtoChunk imposter) return imposter.getWrapped();
        WorldGenContext context = new WorldGenContext(level);
        // Every generation step runs at once here, blocking on join on the calling thread. The
        // game schedules these steps asynchronously on worker threads.
        for (ChunkStatus status : ChunkStatus.getStatusList()) {
            if (status != ChunkStatus.FULL) chunk = (ProtoChunk) ChunkPyramid.GENERATION_PYRAMID.getStepTo(status).apply(context, null, chunk).join();
        }
        return new LevelChunk(level, chunk, null);
    }

    void updateColumns(LongSet wanted) {
        for (long pos : wanted) {
            if (!holders.containsKey(pos)) {
                holders.put(pos, new ChunkHolder(loadColumn(new ChunkPos(pos))));
                ticketed.add(pos);
            }
        }
        for (long pos : ticketed.toLongArray()) {
            ChunkHolder holder = holders.get(pos);
            if (holder != null && (wanted.contains(pos) || holder.getGenerationRefCount() > 0)) continue;
            holders.remove(pos);
            ticketed.remove(pos);
            if (holder == null) continue;
            save(holder.getLatestChunk());
            if (holder.getLatestChunk() instanceof LevelChunk chunk) level.unload(chunk);
        }
    }

    /**
     * The flush flag is ignored here. In the game it makes the save wait until all pending writes
     * have finished.
     */
    protected void saveAllChunks(boolean flush) {
        for (ChunkHolder holder : holders.values()) {
            if (holder.getLatestChunk() != null) save(holder.getLatestChunk());
        }
    }

    protected void setServerViewDistance(int viewDistance) {
        this.serverViewDistance = viewDistance;
    }

    /**
     * Every player gets the server's view distance here. The game clamps the player's own
     * requested distance to the server's.
     */
    int getPlayerViewDistance(ServerPlayer player) {
        return serverViewDistance;
    }

    void updatePlayerStatus(ServerPlayer player, boolean track) {
        if (track) {
            playerMap.putIfAbsent(player, new LongOpenHashSet());
            return;
        }
        LongSet seen = playerMap.remove(player);
        if (seen != null) {
            for (long pos : seen) player.connection.chunkSender.dropChunk(player, new ChunkPos(pos));
        }
    }

    void updateChunkTracking(ServerPlayer player) {
        LongSet seen = playerMap.get(player);
        ChunkPos center = player.chunkPosition();
        int radius = getPlayerViewDistance(player);
        for (long pos : seen.toLongArray()) {
            if (center.getChessboardDistance(ChunkPos.getX(pos), ChunkPos.getZ(pos)) <= radius && holders.containsKey(pos)) continue;
            seen.remove(pos);
            player.connection.chunkSender.dropChunk(player, new ChunkPos(pos));
        }
        for (int x = center.x - radius; x <= center.x + radius; x++) {
            for (int z = center.z - radius; z <= center.z + radius; z++) {
                ChunkHolder holder = holders.get(ChunkPos.asLong(x, z));
                if (holder != null && holder.getLatestChunk() instanceof LevelChunk chunk && seen.add(ChunkPos.asLong(x, z))) {
                    player.connection.chunkSender.markChunkPendingToSend(chunk);
                }
            }
        }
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
