// Stand-in for Minecraft's Structure, not the real one: an empty structure type.
package net.minecraft.world.level.levelgen.structure;

public abstract class Structure {
}
