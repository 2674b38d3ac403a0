// Stand-in for Minecraft's LightChunkGetter, not the real one: gives light engines the chunks and level they light, and hears of the sections whose light changed.
package net.minecraft.world.level.chunk;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LightLayer;

public interface LightChunkGetter {
    BlockGetter getChunkForLighting(int chunkX, int chunkZ);

    BlockGetter getLevel();

    default void onLightUpdate(LightLayer layer, SectionPos pos) {
    }
}
