package dev.galvimex.bettercubicchunks.api;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * Implemented by a {@link net.minecraft.world.level.chunk.ChunkGenerator} to tell BCC where the terrain of a column
 * starts, so the LOD can fetch only the cubes that matter.
 */
public interface CubeDepthSource {

    /**
     * The depth answer for cube {@code cubeY} of the column at {@code (chunkX, chunkZ)}.
     */
    int cubeDepth(int chunkX, int cubeY, int chunkZ);

    /**
     * The ground heights of the column at {@code (chunkX, chunkZ)}, or {@code null} when the source has no answer.
     */
    int @Nullable [] columnGround(int chunkX, int chunkZ);

    /** Tells the source which level it answers for. Does nothing by default. */
    default void bindLevel(ServerLevel level) {}
}
