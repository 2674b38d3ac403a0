package dev.galvimex.bettercubicchunks.client.compat;

import dev.galvimex.bettercubicchunks.mixin.compat.sodium.RenderSectionManagerAccessor;
import dev.galvimex.bettercubicchunks.mixin.compat.sodium.SodiumWorldRendererAccessor;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.render.chunk.map.ChunkTracker;
import net.caffeinemc.mods.sodium.client.render.chunk.map.ChunkTrackerHolder;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;

/**
 * Forwards column and cube load/unload events to Sodium's chunk tracker and
 * {@link RenderSectionManager}.
 */
final class SodiumHooks {

    private SodiumHooks() {}

    /** A column has been installed: report it to Sodium's chunk tracker with status flag 2. */
    static void onColumnInstalled(ClientLevel level, int chunkX, int chunkZ) {
        // This reports to the tracker, not the render section manager, so it goes through even
        // when Sodium has no world renderer.
        ChunkTrackerHolder.get(level).onChunkStatusAdded(chunkX, chunkZ, 2);
    }

    /**
     * A cube has just been installed. The section is added only when its column
     * is already among the tracker's ready chunks.
     */
    static void onCubeInstalled(ClientLevel level, int cubeX, int cubeY, int cubeZ) {
        RenderSectionManager manager = manager();
        // With no render section manager the event is dropped, and nothing queues it for later.
        if (manager == null) return;

        ChunkTracker tracker = ChunkTrackerHolder.get(level);
        // Cube X and Z are used directly as chunk coordinates. A cube whose column is not yet
        // ready is skipped and not added later by this method.
        if (tracker.getReadyChunks().contains(ChunkPos.asLong(cubeX, cubeZ))) {
            manager.onSectionAdded(cubeX, cubeY, cubeZ);
        }
    }

    /** A cube has been unloaded. */
    static void onCubeRemoved(ClientLevel level, int cubeX, int cubeY, int cubeZ) {
        RenderSectionManager manager = manager();
        // Unlike installation, removal does not check the tracker's ready chunks.
        if (manager != null) manager.onSectionRemoved(cubeX, cubeY, cubeZ);
    }

    /** The number of sections Sodium holds, or {@code -1} when there is no render section manager. */
    static int sectionCount() {
        RenderSectionManager manager = manager();
        // -1 keeps the "no manager" case apart from a manager holding zero sections.
        return manager == null ? -1 : ((RenderSectionManagerAccessor) manager).bcc$sectionByPosition().size();
    }

    /**
     * Null when Sodium has no world renderer instance.
     */
    private static @Nullable RenderSectionManager manager() {
        SodiumWorldRenderer renderer = SodiumWorldRenderer.instanceNullable();
        return renderer == null ? null : ((SodiumWorldRendererAccessor) renderer).bcc$renderSectionManager();
    }
}
