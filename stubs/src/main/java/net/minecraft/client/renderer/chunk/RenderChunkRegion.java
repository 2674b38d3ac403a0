// Stand-in for Minecraft's RenderChunkRegion, not the real one: the blocks around a section being built, read through copy-free views of the 3x3 columns around it.
package net.minecraft.client.renderer.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

class RenderChunkRegion implements BlockGetter {
    private final Level level;
    private final int minChunkX;
    private final int minChunkZ;
    private final RenderChunk[][] chunks;

    RenderChunkRegion(Level level, int minChunkX, int minChunkZ, RenderChunk[][] chunks) {
        this.level = level;
        this.minChunkX = minChunkX;
        this.minChunkZ = minChunkZ;
        this.chunks = chunks;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        RenderChunk chunk = chunks[SectionPos.blockToSectionCoord(pos.getX()) - minChunkX][SectionPos.blockToSectionCoord(pos.getZ()) - minChunkZ];
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        // Always null in this stub; Minecraft's RenderChunkRegion returns the block entity its
        // chunk holds there.
        return null;
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return level.getMinBuildHeight();
    }
}
