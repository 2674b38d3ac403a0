// Stand-in for Distant Horizons' NeoForge ChunkWrapper, not the real one: a chunk together with the level wrapper it belongs to.
package com.seibel.distanthorizons.common.wrappers.chunk;

import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

import net.minecraft.world.level.chunk.ChunkAccess;

public class ChunkWrapper_neoforge extends ChunkWrapper {
    public ChunkWrapper_neoforge(ChunkAccess chunk, ILevelWrapper wrappedLevel) {
        super(chunk, wrappedLevel);
    }
}
