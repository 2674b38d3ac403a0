// Stand-in for Minecraft's LevelChunk, not the real one: a loaded chunk column of a level.
package net.minecraft.world.level.chunk;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelChunk extends ChunkAccess {
    public LevelChunk(Level level, ChunkPos pos, Registry<Biome> biomeRegistry) {
        super(pos, UpgradeData.EMPTY, level, biomeRegistry, 0L, null, null);
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }
}
