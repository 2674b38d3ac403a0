// Stand-in for Minecraft's StructureManager, not the real one: holds nothing.
package net.minecraft.world.level;

import net.minecraft.server.level.WorldGenRegion;

public class StructureManager {
    public StructureManager forWorldGenRegion(WorldGenRegion region) {
        return this;
    }
}
