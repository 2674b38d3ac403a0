// Stand-in for Sodium's RenderSectionManager, not the real one: keeps a render section per added section position.
package net.caffeinemc.mods.sodium.client.render.chunk;

import it.unimi.dsi.fastutil.longs.Long2ReferenceMap;
import it.unimi.dsi.fastutil.longs.Long2ReferenceOpenHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.SectionPos;

public class RenderSectionManager {
    private final Long2ReferenceMap<RenderSection> sectionByPosition = new Long2ReferenceOpenHashMap<>();
    private final ClientLevel level;

    public RenderSectionManager() {
        this(null);
    }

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
        sectionByPosition.putIfAbsent(SectionPos.asLong(x, y, z), new RenderSection());
    }

    public void onSectionRemoved(int x, int y, int z) {
        sectionByPosition.remove(SectionPos.asLong(x, y, z));
    }
}
