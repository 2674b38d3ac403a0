// Stand-in for Sodium's SodiumWorldRenderer, not the real one: made with the level renderer when Sodium is present; holds a render section manager for the loaded level and hands it the chunk tracker's events each frame.
package net.caffeinemc.mods.sodium.client.render;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.render.chunk.map.ChunkTrackerHolder;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;

public class SodiumWorldRenderer {
    private static SodiumWorldRenderer instance;
    private ClientLevel level;
    private RenderSectionManager renderSectionManager;

    public SodiumWorldRenderer() {
        instance = this;
    }

    public static SodiumWorldRenderer instanceNullable() {
        return instance;
    }

    /** A level is loaded or reloaded (or unloaded, with null): a new render section manager for it, given the columns already ready. */
    public void setLevel(ClientLevel level) {
        this.level = level;
        this.renderSectionManager = level == null ? null : new RenderSectionManager(level);
        if (level != null) {
            for (long key : ChunkTrackerHolder.get(level).getReadyChunks().toLongArray()) renderSectionManager.onChunkAdded(ChunkPos.getX(key), ChunkPos.getZ(key));
        }
    }

    /** The frame's terrain setup: columns that became ready or were dropped reach the manager, then its queued sections are built. */
    public void setupTerrain() {
        if (renderSectionManager == null) return;
        ChunkTrackerHolder.get(level).drainEvents(renderSectionManager::onChunkAdded, renderSectionManager::onChunkRemoved);
        renderSectionManager.buildQueuedSections();
    }
}
