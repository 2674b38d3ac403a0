// Stand-in for Minecraft's ServerLevel, not the real one: a server-side level with its chunk source.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

public class ServerLevel extends Level {
    private final ServerChunkCache chunkSource;

    public ServerLevel(ResourceKey<Level> dimension, DimensionType dimensionType, ServerChunkCache chunkSource) {
        super(dimension, dimensionType, false);
        this.chunkSource = chunkSource;
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }
}
