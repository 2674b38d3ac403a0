// Stand-in for Minecraft's ClientLevel, not the real one: the client's level; holds no chunks.
package net.minecraft.client.multiplayer;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);

    public ClientLevel(ResourceKey<Level> dimension, DimensionType dimensionType) {
        super(dimension, Holder.direct(dimensionType), true);
    }

    @Override
    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }
}
