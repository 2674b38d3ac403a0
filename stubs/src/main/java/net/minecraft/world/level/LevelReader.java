// Stand-in for Minecraft's LevelReader, not the real one: block reads plus chunk presence and heightmaps.
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockGetter {
    boolean hasChunk(int chunkX, int chunkZ);

    default ChunkAccess getChunk(int chunkX, int chunkZ) {
        return null;
    }

    int getHeight(Heightmap.Types type, int x, int z);

    RegistryAccess registryAccess();
}
