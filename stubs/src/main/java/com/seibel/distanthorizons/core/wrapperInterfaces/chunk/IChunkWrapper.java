// Stand-in for Distant Horizons' IChunkWrapper, not the real one: a wrapped chunk.
package com.seibel.distanthorizons.core.wrapperInterfaces.chunk;

public interface IChunkWrapper {
}
