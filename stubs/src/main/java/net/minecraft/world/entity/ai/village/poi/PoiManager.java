// Stand-in for Minecraft's PoiManager, not the real one: the points of interest of a level; holds none.
package net.minecraft.world.entity.ai.village.poi;

public class PoiManager {
}
