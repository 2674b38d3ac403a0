// Stand-in for Minecraft's ProtoChunk, not the real one: a chunk being generated, with its status, carving masks, entities and ticks.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.blending.BlendingData;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.ProtoChunkTicks;
import net.minecraft.world.ticks.TickContainerAccess;

public class ProtoChunk extends ChunkAccess {
    private final Map<GenerationStep.Carving, CarvingMask> carvingMasks = new HashMap<>();
    private final List<CompoundTag> entities = new ArrayList<>();
    private final ProtoChunkTicks<Block> blockTicks;
    private final ProtoChunkTicks<Fluid> fluidTicks;
    private volatile ChunkStatus status = ChunkStatus.EMPTY;

    public ProtoChunk(ChunkPos chunkPos, UpgradeData upgradeData, LevelHeightAccessor levelHeightAccessor, Registry<Biome> biomeRegistry,
            BlendingData blendingData) {
        this(chunkPos, upgradeData, null, new ProtoChunkTicks<>(), new ProtoChunkTicks<>(), levelHeightAccessor, biomeRegistry, blendingData);
    }

    public ProtoChunk(ChunkPos chunkPos, UpgradeData upgradeData, LevelChunkSection[] sections, ProtoChunkTicks<Block> blockTicks,
            ProtoChunkTicks<Fluid> fluidTicks, LevelHeightAccessor levelHeightAccessor, Registry<Biome> biomeRegistry, BlendingData blendingData) {
        super(chunkPos, upgradeData, levelHeightAccessor, biomeRegistry, 0L, sections, blendingData);
        this.blockTicks = blockTicks;
        this.fluidTicks = fluidTicks;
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
        return status;
    }

    /**
     * Only stores the status; the game's version also marks the chunk unsaved.
     */
    public void setPersistedStatus(ChunkStatus status) {
        this.status = status;
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    public Map<BlockPos, CompoundTag> getBlockEntityNbts() {
        return Collections.unmodifiableMap(pendingBlockEntities);
    }

    public void addEntity(CompoundTag tag) {
        entities.add(tag);
    }

    public List<CompoundTag> getEntities() {
        return entities;
    }

    public CarvingMask getCarvingMask(GenerationStep.Carving step) {
        return carvingMasks.get(step);
    }

    public void setCarvingMask(GenerationStep.Carving step, CarvingMask mask) {
        carvingMasks.put(step, mask);
    }

    public CarvingMask getOrCreateCarvingMask(GenerationStep.Carving step) {
        return carvingMasks.computeIfAbsent(step, s -> new CarvingMask(getHeight(), getMinBuildHeight()));
    }

    public static BlockPos unpackOffsetCoordinates(short packed, int sectionY, ChunkPos chunkPos) {
        return new BlockPos(chunkPos.getMinBlockX() + SectionPos.sectionRelativeX(packed),
                SectionPos.sectionToBlockCoord(sectionY) + SectionPos.sectionRelativeY(packed),
                chunkPos.getMinBlockZ() + SectionPos.sectionRelativeZ(packed));
    }
}
