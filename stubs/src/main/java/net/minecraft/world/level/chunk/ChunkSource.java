// Stand-in for Minecraft's ChunkSource, not the real one: looks up loaded chunks; holds none itself.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;

public abstract class ChunkSource implements LightChunkGetter {
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return null;
    }

    @Override
    public BlockGetter getChunkForLighting(int chunkX, int chunkZ) {
        return getChunkNow(chunkX, chunkZ);
    }
}
