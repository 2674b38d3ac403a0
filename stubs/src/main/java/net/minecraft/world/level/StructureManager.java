// Stand-in for Minecraft's StructureManager, not the real one: holds nothing.
package net.minecraft.world.level;

public class StructureManager {
}
