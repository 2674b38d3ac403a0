// Stand-in for Minecraft's ProtoChunk, not the real one: a chunk being generated, with its status and carving masks.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.blending.BlendingData;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.ProtoChunkTicks;

public class ProtoChunk extends ChunkAccess {
    private final Map<GenerationStep.Carving, CarvingMask> carvingMasks = new HashMap<>();
    private volatile ChunkStatus status = ChunkStatus.EMPTY;

    public ProtoChunk(ChunkPos chunkPos, UpgradeData upgradeData, LevelChunkSection[] sections, ProtoChunkTicks<Block> blockTicks,
            ProtoChunkTicks<Fluid> fluidTicks, LevelHeightAccessor levelHeightAccessor, Registry<Biome> biomeRegistry, BlendingData blendingData) {
        super(chunkPos, upgradeData, levelHeightAccessor, biomeRegistry, 0L, sections, blendingData);
    }

    public void setPersistedStatus(ChunkStatus status) {
        this.status = status;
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
}
