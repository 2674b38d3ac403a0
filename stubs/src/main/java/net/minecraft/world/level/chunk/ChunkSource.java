// Stand-in for Minecraft's ChunkSource, not the real one: looks up loaded chunks; holds none itself.
package net.minecraft.world.level.chunk;

public abstract class ChunkSource {
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return null;
    }
}
