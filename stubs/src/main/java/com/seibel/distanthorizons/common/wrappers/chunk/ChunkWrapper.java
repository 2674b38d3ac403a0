// Stand-in for Distant Horizons' ChunkWrapper, not the real one: a chunk together with the level wrapper it belongs to; heights read from the chunk.
package com.seibel.distanthorizons.common.wrappers.chunk;

import com.seibel.distanthorizons.core.wrapperInterfaces.chunk.IChunkWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

public class ChunkWrapper implements IChunkWrapper {
    private final ChunkAccess chunk;
    private final ILevelWrapper wrappedLevel;

    public ChunkWrapper(ChunkAccess chunk, ILevelWrapper wrappedLevel) {
        this.chunk = chunk;
        this.wrappedLevel = wrappedLevel;
    }

    @Override
    public ChunkPos getChunkPos() {
        return chunk.getPos();
    }

    @Override
    public int getHeight() {
        return getHeight(chunk);
    }

    @Override
    public int getInclusiveMinBuildHeight() {
        return getInclusiveMinBuildHeight(chunk);
    }

    @Override
    public int getExclusiveMaxBuildHeight() {
        return getExclusiveMaxBuildHeight(chunk);
    }

    public static int getHeight(ChunkAccess chunk) {
        return chunk.getHeight();
    }

    public static int getInclusiveMinBuildHeight(ChunkAccess chunk) {
        return chunk.getMinBuildHeight();
    }

    public static int getExclusiveMaxBuildHeight(ChunkAccess chunk) {
        return chunk.getMaxBuildHeight();
    }

    @Override
    public int getMinNonEmptyHeight() {
        LevelChunkSection[] sections = chunk.getSections();
        for (int i = 0; i < sections.length; i++) {
            if (sections[i] != null && !sections[i].hasOnlyAir()) return chunk.getSectionYFromSectionIndex(i) << 4;
        }
        return chunk.getMinBuildHeight();
    }

    @Override
    public int getMaxNonEmptyHeight() {
        LevelChunkSection[] sections = chunk.getSections();
        for (int i = sections.length - 1; i >= 0; i--) {
            if (sections[i] != null && !sections[i].hasOnlyAir()) return chunk.getSectionYFromSectionIndex(i) + 1 << 4;
        }
        return chunk.getMinBuildHeight();
    }

    @Override
    public int getSolidHeightMapValue(int xRel, int zRel) {
        return chunk.getHeight(Heightmap.Types.OCEAN_FLOOR, xRel, zRel);
    }

    @Override
    public int getLightBlockingHeightMapValue(int xRel, int zRel) {
        return chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, xRel, zRel);
    }
}
