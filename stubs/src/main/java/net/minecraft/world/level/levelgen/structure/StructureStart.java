// Stand-in for Minecraft's StructureStart, not the real one: an empty structure start.
package net.minecraft.world.level.levelgen.structure;

public final class StructureStart {
}
