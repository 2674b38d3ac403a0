// Stand-in for Minecraft's RenderChunk, not the real one: a copy-free view of one column's blocks for section building.
package net.minecraft.client.renderer.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

class RenderChunk {
    private final LevelChunk wrapped;

    RenderChunk(LevelChunk wrapped) {
        this.wrapped = wrapped;
    }

    public BlockState getBlockState(BlockPos pos) {
        return wrapped.getBlockState(pos);
    }
}
