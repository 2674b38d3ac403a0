// Stand-in for Minecraft's LevelChunk, not the real one: a loaded chunk column of a level.
package net.minecraft.world.level.chunk;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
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

    /**
     * postLoad is ignored, and structure starts, references, post-processing lists and ticks are
     * not copied, all of which Minecraft's constructor carries over.
     */
    public LevelChunk(ServerLevel level, ProtoChunk chunk, PostLoadProcessor postLoad) {
        super(chunk.getPos(), UpgradeData.EMPTY, level, chunk.biomeRegistry, 0L, chunk.getSections(), null);
        this.level = level;
        for (BlockEntity blockEntity : chunk.blockEntities.values()) setBlockEntity(blockEntity);
        pendingBlockEntities.putAll(chunk.pendingBlockEntities);
        for (Map.Entry<Heightmap.Types, Heightmap> entry : chunk.getHeightmaps()) setHeightmap(entry.getKey(), entry.getValue().getRawData());
        setLightCorrect(chunk.isLightCorrect());
        setUnsaved(true);
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        // Only the section, heightmaps and unsaved flag change; Minecraft also runs the blocks'
        // removal and placement hooks, updates sky light sources and adds or removes block
        // entities.
        if (isOutsideBuildHeight(pos)) return null;
        int y = pos.getY();
        LevelChunkSection section = getSection(getSectionIndex(y));
        if (section.hasOnlyAir() && state.isAir()) return null;
        BlockState old = section.setBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15, state);
        if (old == state) return null;
        for (Heightmap heightmap : heightmaps.values()) heightmap.update(pos.getX() & 15, y, pos.getZ() & 15, state);
        setUnsaved(true);
        return old;
    }

    public void replaceWithPacketData(FriendlyByteBuf buffer, CompoundTag heightmaps,
            Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> output) {
        // The output consumer is never called; Minecraft clears the block entities first and feeds
        // packet block entity data through it.
        for (LevelChunkSection section : sections) section.read(buffer);
        for (Heightmap.Types type : Heightmap.Types.values()) {
            if (heightmaps.contains(type.getSerializationKey(), Tag.TAG_LONG_ARRAY)) setHeightmap(type, heightmaps.getLongArray(type.getSerializationKey()));
        }
    }

    public void replaceBiomes(FriendlyByteBuf buffer) {
        for (LevelChunkSection section : sections) section.readBiomes(buffer);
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

    @FunctionalInterface
    public interface PostLoadProcessor {
        void run(LevelChunk chunk);
    }

    public enum EntityCreationType {
        IMMEDIATE,
        QUEUED,
        CHECK
    }
}
