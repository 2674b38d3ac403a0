// Stand-in for Minecraft's PlacementContext, not the real one: the level a placement runs in.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.world.level.WorldGenLevel;

public class PlacementContext {
    private final WorldGenLevel level;

    public PlacementContext(WorldGenLevel level) {
        this.level = level;
    }

    public WorldGenLevel getLevel() {
        return level;
    }
}
