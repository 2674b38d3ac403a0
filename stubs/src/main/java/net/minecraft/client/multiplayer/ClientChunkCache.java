// Stand-in for Minecraft's ClientChunkCache, not the real one: the client level's chunk source; holds no chunks.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.ChunkSource;

public class ClientChunkCache extends ChunkSource {
    final ClientLevel level;

    public ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    @Override
    public ClientLevel getLevel() {
        return level;
    }
}
