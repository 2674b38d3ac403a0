// Stand-in for Minecraft's ClientLevel, not the real one: the client's level; holds no chunks.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.dimension.DimensionType;

public class ClientLevel extends Level {
    private final ChunkSource chunkSource = new ChunkSource() {
    };

    public ClientLevel(ResourceKey<Level> dimension, DimensionType dimensionType) {
        super(dimension, dimensionType, true);
    }

    @Override
    public ChunkSource getChunkSource() {
        return chunkSource;
    }
}
