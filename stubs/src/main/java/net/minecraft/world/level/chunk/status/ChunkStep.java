// Stand-in for Minecraft's ChunkStep, not the real one: the step that brings a chunk to one status.
package net.minecraft.world.level.chunk.status;

public record ChunkStep(ChunkStatus targetStatus) {
}
