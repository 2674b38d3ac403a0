// Stand-in for Minecraft's ChunkSerializer, not the real one: a column's position, section Ys, heightmaps, block entities and post-processing in NBT; a stored (full) column reads back as an imposter around a LevelChunk.
package net.minecraft.world.level.chunk.storage;

import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ChunkSerializer {
    /**
     * Reads only block entities and heightmaps and always gives an imposter around a full chunk;
     * the game also loads sections, light and status, and gives a plain proto chunk for a column
     * that is not yet full.
     */
    public static ProtoChunk read(ServerLevel level, PoiManager poiManager, RegionStorageInfo regionStorageInfo, ChunkPos pos, CompoundTag tag) {
        LevelChunk chunk = new LevelChunk(level, pos);
        ListTag blockEntities = tag.getList("block_entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockEntities.size(); i++) chunk.setBlockEntityNbt(blockEntities.getCompound(i));
        CompoundTag heightmaps = tag.getCompound("Heightmaps");
        for (Heightmap.Types type : Heightmap.Types.values()) {
            if (heightmaps.contains(type.getSerializationKey(), Tag.TAG_LONG_ARRAY)) chunk.setHeightmap(type, heightmaps.getLongArray(type.getSerializationKey()));
        }
        return new ImposterProtoChunk(chunk, false);
    }

    public static CompoundTag write(ServerLevel level, ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        CompoundTag tag = new CompoundTag();
        tag.putInt("xPos", pos.x);
        tag.putInt("yPos", chunk.getMinSection());
        tag.putInt("zPos", pos.z);
        LevelLightEngine lightEngine = level.getChunkSource().getLightEngine();
        ListTag sections = new ListTag();
        for (int y = lightEngine.getMinLightSection(); y < lightEngine.getMaxLightSection(); y++) {
            // Each section holds only its Y; the game also stores its block states, biomes and
            // light.
            CompoundTag section = new CompoundTag();
            section.putByte("Y", (byte) y);
            sections.add(section);
        }
        tag.put("sections", sections);
        ListTag blockEntities = new ListTag();
        for (BlockPos blockPos : chunk.getBlockEntitiesPos()) {
            CompoundTag blockEntity = chunk.getBlockEntityNbtForSaving(blockPos, level.registryAccess());
            if (blockEntity != null) blockEntities.add(blockEntity);
        }
        tag.put("block_entities", blockEntities);
        CompoundTag heightmaps = new CompoundTag();
        for (Map.Entry<Heightmap.Types, Heightmap> heightmap : chunk.getHeightmaps()) {
            heightmaps.putLongArray(heightmap.getKey().getSerializationKey(), heightmap.getValue().getRawData());
        }
        tag.put("Heightmaps", heightmaps);
        tag.put("PostProcessing", packOffsets(chunk.getPostProcessing()));
        return tag;
    }

    public static ListTag packOffsets(ShortList[] lists) {
        ListTag packed = new ListTag();
        for (ShortList list : lists) {
            ListTag offsets = new ListTag();
            if (list != null) {
                for (int i = 0; i < list.size(); i++) offsets.add(ShortTag.valueOf(list.getShort(i)));
            }
            packed.add(offsets);
        }
        return packed;
    }
}
