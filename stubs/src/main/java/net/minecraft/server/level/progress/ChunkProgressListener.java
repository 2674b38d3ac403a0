// Stand-in for Minecraft's ChunkProgressListener, not the real one: hears nothing.
package net.minecraft.server.level.progress;

public interface ChunkProgressListener {
}
