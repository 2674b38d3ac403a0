// Stand-in for Minecraft's ChunkHolder, not the real one: a loaded column's holder in the chunk map.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkAccess;

public class ChunkHolder extends GenerationChunkHolder {
    public ChunkHolder(ChunkAccess chunk) {
        super(chunk);
    }
}
