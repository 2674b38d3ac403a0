// Stand-in for Minecraft's ClientChunkCache, not the real one: the client level's chunk source; holds the columns the server sent (and tells Sodium's chunk tracker, when present, which have their blocks).
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.map.ChunkTracker;
import net.caffeinemc.mods.sodium.client.render.chunk.map.ChunkTrackerHolder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientChunkCache extends ChunkSource {
    final ClientLevel level;
    private final Long2ObjectMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
    private final LevelLightEngine lightEngine;

    public ClientChunkCache(ClientLevel level) {
        this.level = level;
        // Sky light is always enabled here, whereas Minecraft enables it only when the dimension
        // type has sky light.
        this.lightEngine = new LevelLightEngine(this, true, true);
    }

    @Override
    public ClientLevel getLevel() {
        return level;
    }

    public LevelChunk getChunk(int chunkX, int chunkZ, boolean load) {
        // The load flag is ignored and a column not held gives null, whereas Minecraft returns its
        // empty chunk when load is true.
        return chunks.get(ChunkPos.asLong(chunkX, chunkZ));
    }

    @Override
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return getChunk(chunkX, chunkZ, false);
    }

    public LevelChunk replaceWithPacketData(int chunkX, int chunkZ, FriendlyByteBuf buffer, CompoundTag heightmaps,
            Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> output) {
        LevelChunk chunk = chunks.computeIfAbsent(ChunkPos.asLong(chunkX, chunkZ), key -> new LevelChunk(level, new ChunkPos(chunkX, chunkZ)));
        chunk.replaceWithPacketData(buffer, heightmaps, output);
        // Sodium, when present, notes that the column has its blocks.
        if (SodiumWorldRenderer.instanceNullable() != null) ChunkTrackerHolder.get(level).onChunkStatusAdded(chunkX, chunkZ, ChunkTracker.FLAG_HAS_BLOCK_DATA);
        return chunk;
    }

    public int getLoadedChunksCount() {
        return chunks.size();
    }

    public void drop(ChunkPos pos) {
        if (chunks.remove(pos.toLong()) != null && SodiumWorldRenderer.instanceNullable() != null) {
            ChunkTrackerHolder.get(level).onChunkStatusRemoved(pos.x, pos.z, ChunkTracker.FLAG_HAS_BLOCK_DATA | ChunkTracker.FLAG_HAS_LIGHT_DATA);
        }
    }

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }
}
