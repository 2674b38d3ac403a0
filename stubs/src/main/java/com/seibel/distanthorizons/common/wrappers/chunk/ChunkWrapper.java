// Stand-in for Distant Horizons' ChunkWrapper, not the real one: a chunk together with the level wrapper it belongs to.
package com.seibel.distanthorizons.common.wrappers.chunk;

import com.seibel.distanthorizons.core.wrapperInterfaces.chunk.IChunkWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

import net.minecraft.world.level.chunk.ChunkAccess;

public class ChunkWrapper implements IChunkWrapper {
    private final ChunkAccess chunk;
    private final ILevelWrapper wrappedLevel;

    public ChunkWrapper(ChunkAccess chunk, ILevelWrapper wrappedLevel) {
        this.chunk = chunk;
        this.wrappedLevel = wrappedLevel;
    }
}
