// Stand-in for Sodium's RenderSectionManager, not the real one: keeps a render section per added section position and builds each new one in the next frame, handing its blocks to the block renderer with their models.
package net.caffeinemc.mods.sodium.client.render.chunk;

import it.unimi.dsi.fastutil.longs.Long2ReferenceMap;
import it.unimi.dsi.fastutil.longs.Long2ReferenceOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;

public class RenderSectionManager {
    private final Long2ReferenceMap<RenderSection> sectionByPosition = new Long2ReferenceOpenHashMap<>();
    private final List<RenderSection> buildQueue = new ArrayList<>();
    private final ClientLevel level;
    public final BlockRenderer blockRenderer = new BlockRenderer();

    public RenderSectionManager(ClientLevel level) {
        this.level = level;
    }

    public void onChunkAdded(int x, int z) {
        for (int y = level.getMinSection(); y < level.getMaxSection(); y++) {
            onSectionAdded(x, y, z);
        }
    }

    public void onChunkRemoved(int x, int z) {
        for (int y = level.getMinSection(); y < level.getMaxSection(); y++) {
            onSectionRemoved(x, y, z);
        }
    }

    public void onSectionAdded(int x, int y, int z) {
        long key = SectionPos.asLong(x, y, z);
        if (sectionByPosition.containsKey(key)) return;
        RenderSection section = new RenderSection(x, y, z);
        sectionByPosition.put(key, section);
        buildQueue.add(section);
    }

    public void onSectionRemoved(int x, int y, int z) {
        buildQueue.remove(sectionByPosition.remove(SectionPos.asLong(x, y, z)));
    }

    /** Builds the queued sections: each block that is not air goes to the block renderer with its model. */
    public void buildQueuedSections() {
        for (RenderSection section : buildQueue) {
            BlockPos origin = new BlockPos(section.chunkX << 4, section.chunkY << 4, section.chunkZ << 4);
            for (int i = 0; i < 4096; i++) {
                BlockPos pos = new BlockPos(origin.getX() + (i & 15), origin.getY() + (i >> 8), origin.getZ() + ((i >> 4) & 15));
                BlockState state = level.getBlockState(pos);
                if (!state.isAir()) blockRenderer.renderModel(Minecraft.getInstance().getBlockRenderer().getBlockModel(state), state, pos, origin);
            }
        }
        buildQueue.clear();
    }
}
