// Stand-in for Xaero's World Map's MapWriter, not the real one: writes a loaded chunk's pixels (the first block that is not air scanning down from the top, or from caveStart in cave mode, and its height; the scan's bottom where there is none).
package xaero.map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public class MapWriter {
    /** Writes the chunk's 16x16 pixels, row by row, into blocks and heights; false when the chunk is not there. */
    public boolean writeChunk(ClientLevel level, int chunkX, int chunkZ, int caveStart, BlockState[] blocks, int[] heights) {
        LevelChunk chunk = level.getChunkSource().getChunk(chunkX, chunkZ, false);
        if (chunk == null) return false;
        int top = caveStart == Integer.MAX_VALUE ? level.getMaxBuildHeight() - 1 : caveStart;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int insideZ = 0; insideZ < 16; insideZ++) {
            for (int insideX = 0; insideX < 16; insideX++) {
                loadPixel(level, chunk, blocks, heights, pos, insideX, insideZ, top, level.getMinBuildHeight());
            }
        }
        return true;
    }

    public void loadPixel(Level level, LevelChunk chunk, BlockState[] blocks, int[] heights, BlockPos.MutableBlockPos pos,
            int insideX, int insideZ, int top, int bottom) {
        pos.set(chunk.getPos().getMinBlockX() + insideX, top, chunk.getPos().getMinBlockZ() + insideZ);
        BlockState state = level.getBlockState(pos);
        while (state.isAir() && pos.getY() > bottom) state = level.getBlockState(pos.setY(pos.getY() - 1));
        blocks[insideZ * 16 + insideX] = state;
        heights[insideZ * 16 + insideX] = pos.getY();
    }
}
