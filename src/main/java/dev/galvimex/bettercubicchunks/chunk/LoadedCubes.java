package dev.galvimex.bettercubicchunks.chunk;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.core.CubeStatus;
import dev.galvimex.bettercubicchunks.core.CubicDimensions;
import dev.galvimex.bettercubicchunks.platform.Services;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Queries about which cubes are currently loaded, answered from each chunk's
 * {@link CubicColumnState}.
 */
public final class LoadedCubes {
    private LoadedCubes() {}

    /**
     * True if the cube containing {@code pos} is {@link CubeStatus#FULL} on a cubic level. The chunk is
     * read via {@code getChunkNow}, so a missing column returns {@code false} without loading anything.
     * Returns {@code true} off a cubic level, outside the build height, or when the chunk has no state.
     */
    public static boolean isFull(Level level, BlockPos pos) {
        // These cases are decided before any chunk lookup, so they never touch the chunk source.
        if (!CubicDimensions.isCubic(level) || level.isOutsideBuildHeight(pos)) return true;
        LevelChunk chunk = level.getChunkSource().getChunkNow(
                SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
        if (chunk == null) return false;
        CubicColumnState state = ((ICubicColumn) chunk).bcc$state();
        // status() returns EMPTY for an index outside the column, so such a Y reads as not full.
        return state == null || state.status(chunk.getSectionIndex(pos.getY())) == CubeStatus.FULL;
    }

    /**
     * Fires {@code onBlockEntityUnloaded} for each block entity of {@code chunk} whose Y falls in
     * {@code [minY, maxY]}, logging failures. The block entities stay in the chunk.
     */
    public static void unloadBlockEntities(LevelChunk chunk, int minY, int maxY) {
        // Entries are collected first and fired afterwards, so an unload hook that changes the
        // chunk's map cannot disturb the iteration.
        List<BlockEntity> leaving = null;
        for (Map.Entry<BlockPos, BlockEntity> entry : chunk.getBlockEntities().entrySet()) {
            int y = entry.getKey().getY();
            if (y < minY || y > maxY) continue;
            // The list is built lazily, so nothing is allocated when no block entity is in range.
            if (leaving == null) leaving = new ArrayList<>();
            leaving.add(entry.getValue());
        }
        if (leaving == null) return;
        for (BlockEntity blockEntity : leaving) {
            try {
                Services.PLATFORM.onBlockEntityUnloaded(blockEntity);
            } catch (RuntimeException e) {
                BetterCubicChunks.LOGGER.error("Block entity {} at {} failed to unload with its cube",
                        blockEntity.getClass().getName(), blockEntity.getBlockPos().toShortString(), e);
            }
        }
    }
}
