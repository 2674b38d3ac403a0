// Stand-in for Xaero's World Map's MapDimension, not the real one: one dimension's map; it is read from the world's own save when the world is local (a single-player server).
package xaero.map.world;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class MapDimension {
    private final ResourceKey<Level> dimId;

    public MapDimension(ResourceKey<Level> dimId) {
        this.dimId = dimId;
    }

    public ResourceKey<Level> getDimId() {
        return dimId;
    }

    public boolean isUsingWorldSave() {
        return Minecraft.getInstance().hasSingleplayerServer();
    }
}
