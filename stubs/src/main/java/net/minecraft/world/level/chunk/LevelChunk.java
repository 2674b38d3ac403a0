// Stand-in for Minecraft's LevelChunk, not the real one: a loaded chunk column of a level.
package net.minecraft.world.level.chunk;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.LevelChunkTicks;
import net.minecraft.world.ticks.TickContainerAccess;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final LevelChunkTicks<Block> blockTicks = new LevelChunkTicks<>();
    private final LevelChunkTicks<Fluid> fluidTicks = new LevelChunkTicks<>();

    public LevelChunk(Level level, ChunkPos pos) {
        this(level, pos, level.registryAccess() == null ? null : level.registryAccess().<Biome>registry(Registries.BIOME).orElse(null));
    }

    public LevelChunk(Level level, ChunkPos pos, Registry<Biome> biomeRegistry) {
        this(level, pos, level, biomeRegistry);
    }

    public LevelChunk(Level level, ChunkPos pos, LevelHeightAccessor heightAccessor, Registry<Biome> biomeRegistry) {
        super(pos, UpgradeData.EMPTY, heightAccessor, biomeRegistry, 0L, null, null);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    public BlockEntity getBlockEntity(BlockPos pos, EntityCreationType creationType) {
        BlockEntity blockEntity = blockEntities.get(pos);
        CompoundTag tag = pendingBlockEntities.get(pos);
        if (blockEntity == null && tag != null && creationType == EntityCreationType.IMMEDIATE) {
            blockEntity = BlockEntity.loadStatic(pos, getBlockState(pos), tag, level.registryAccess());
            if (blockEntity != null) {
                pendingBlockEntities.remove(pos);
                setBlockEntity(blockEntity);
            }
        }
        return blockEntity;
    }

    @Override
    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(level);
        super.setBlockEntity(blockEntity);
    }

    @Override
    public TickContainerAccess<Block> getBlockTicks() {
        return blockTicks;
    }

    @Override
    public TickContainerAccess<Fluid> getFluidTicks() {
        return fluidTicks;
    }

    @Override
    public ChunkStatus getPersistedStatus() {
        return ChunkStatus.FULL;
    }

    public enum EntityCreationType {
        IMMEDIATE,
        QUEUED,
        CHECK
    }
}
