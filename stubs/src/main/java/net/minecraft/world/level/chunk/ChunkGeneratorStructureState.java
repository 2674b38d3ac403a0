// Stand-in for Minecraft's ChunkGeneratorStructureState, not the real one: holds nothing.
package net.minecraft.world.level.chunk;

public final class ChunkGeneratorStructureState {
}
