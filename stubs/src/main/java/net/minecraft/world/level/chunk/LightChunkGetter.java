// Stand-in for Minecraft's LightChunkGetter, not the real one: gives light engines the chunks and level they light.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;

public interface LightChunkGetter {
    BlockGetter getChunkForLighting(int chunkX, int chunkZ);

    BlockGetter getLevel();
}
