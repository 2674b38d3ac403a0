// Stand-in for Minecraft's DimensionType, not the real one: a dimension's build range.
package net.minecraft.world.level.dimension;

public record DimensionType(int minY, int height) {
}
