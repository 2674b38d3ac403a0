// Stand-in for Distant Horizons' IChunkWrapper, not the real one: a wrapped chunk, its position and the heights DH reads from it.
package com.seibel.distanthorizons.core.wrapperInterfaces.chunk;

import net.minecraft.world.level.ChunkPos;

public interface IChunkWrapper {
    ChunkPos getChunkPos();

    int getHeight();

    int getInclusiveMinBuildHeight();

    int getExclusiveMaxBuildHeight();

    int getMinNonEmptyHeight();

    int getMaxNonEmptyHeight();

    int getSolidHeightMapValue(int xRel, int zRel);

    int getLightBlockingHeightMapValue(int xRel, int zRel);
}
