// Stand-in for Distant Horizons' SharedApi, not the real one: the current DH world; a chunk update reads the chunk wrapper's heights (build range, non-empty range, highest heightmap values) into what it keeps: a count and the last update.
package com.seibel.distanthorizons.core.api.internal;

import com.seibel.distanthorizons.core.wrapperInterfaces.chunk.IChunkWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;
import com.seibel.distanthorizons.core.world.AbstractDhWorld;
import com.seibel.distanthorizons.core.world.IDhServerWorld;

import net.minecraft.world.level.ChunkPos;

public class SharedApi {
    public static final SharedApi INSTANCE = new SharedApi();

    public static AbstractDhWorld currentWorld;
    public volatile int chunkUpdateCount;
    public volatile ChunkUpdate lastChunkUpdate;

    /** What DH reads from a chunk wrapper before it builds LODs from it. */
    public record ChunkUpdate(ILevelWrapper level, ChunkPos pos, int minBuildHeight, int maxBuildHeight, int height,
                              int minNonEmptyHeight, int maxNonEmptyHeight, int solidTop, int lightBlockingTop) {
    }

    public static AbstractDhWorld getAbstractDhWorld() {
        return currentWorld;
    }

    public static IDhServerWorld tryGetDhServerWorld() {
        return currentWorld instanceof IDhServerWorld serverWorld ? serverWorld : null;
    }

    public void applyChunkUpdate(IChunkWrapper chunkWrapper, ILevelWrapper levelWrapper, boolean waitForLoadedWorld) {
        int solidTop = Integer.MIN_VALUE;
        int lightBlockingTop = Integer.MIN_VALUE;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                solidTop = Math.max(solidTop, chunkWrapper.getSolidHeightMapValue(x, z));
                lightBlockingTop = Math.max(lightBlockingTop, chunkWrapper.getLightBlockingHeightMapValue(x, z));
            }
        }
        lastChunkUpdate = new ChunkUpdate(levelWrapper, chunkWrapper.getChunkPos(), chunkWrapper.getInclusiveMinBuildHeight(),
                chunkWrapper.getExclusiveMaxBuildHeight(), chunkWrapper.getHeight(), chunkWrapper.getMinNonEmptyHeight(),
                chunkWrapper.getMaxNonEmptyHeight(), solidTop, lightBlockingTop);
        chunkUpdateCount++;
    }
}
