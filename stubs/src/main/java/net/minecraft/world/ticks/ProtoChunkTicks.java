// Stand-in for Minecraft's ProtoChunkTicks, not the real one: a generating chunk's scheduled ticks; holds none.
package net.minecraft.world.ticks;

public class ProtoChunkTicks<T> {
}
