// Stand-in for Minecraft's SectionRenderDispatcher, not the real one: makes render sections that keep their origin and dirty flag; building one hands each of its blocks that has a model to the block renderer, read through the columns around it; nothing is uploaded.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public class SectionRenderDispatcher {
    private ClientLevel level;

    public void setLevel(ClientLevel level) {
        this.level = level;
    }

    public class RenderSection {
        public final int index;
        private final BlockPos.MutableBlockPos origin = new BlockPos.MutableBlockPos(-1, -1, -1);
        private boolean dirty = true;
        private int vertexCount;

        public RenderSection(int index, int x, int y, int z) {
            this.index = index;
            setOrigin(x, y, z);
        }

        public BlockPos getOrigin() {
            return origin;
        }

        public void setOrigin(int x, int y, int z) {
            origin.set(x, y, z);
            setDirty(false);
        }

        /**
         * playerChanged is ignored here; the real section records it so that a rebuild caused by a
         * player can run on the main thread.
         */
        public void setDirty(boolean playerChanged) {
            dirty = true;
        }

        public boolean isDirty() {
            return dirty;
        }

        /**
         * Empty in this stub; the real section frees its vertex buffers.
         */
        public void releaseBuffers() {
        }

        /** Builds the section now: an empty (or unloaded) section has nothing to build; the vertices built are counted. */
        public void compileSync() {
            dirty = false;
            vertexCount = 0;
            int chunkX = SectionPos.blockToSectionCoord(origin.getX());
            int chunkZ = SectionPos.blockToSectionCoord(origin.getZ());
            LevelChunk center = level.getChunkSource().getChunk(chunkX, chunkZ, false);
            int index = level.getSectionIndex(origin.getY());
            if (center == null || index < 0 || index >= level.getSectionsCount() || center.getSections()[index].hasOnlyAir()) return;
            RenderChunk[][] chunks = new RenderChunk[3][3];
            for (int x = 0; x < 3; x++) {
                for (int z = 0; z < 3; z++) {
                    LevelChunk chunk = level.getChunkSource().getChunk(chunkX + x - 1, chunkZ + z - 1, false);
                    if (chunk != null) chunks[x][z] = new RenderChunk(chunk);
                }
            }
            RenderChunkRegion region = new RenderChunkRegion(level, chunkX - 1, chunkZ - 1, chunks);
            BufferBuilder buffer = new BufferBuilder();
            RandomSource random = RandomSource.create();
            for (int i = 0; i < 4096; i++) {
                BlockPos pos = new BlockPos(origin.getX() + (i & 15), origin.getY() + (i >> 8), origin.getZ() + ((i >> 4) & 15));
                BlockState state = region.getBlockState(pos);
                // Every block goes into one untranslated buffer; the real rebuild translates the
                // pose per block and sorts blocks by render layer.
                if (state.getRenderShape() == RenderShape.MODEL) Minecraft.getInstance().getBlockRenderer().renderBatched(state, pos, region, new PoseStack(), buffer, true, random);
            }
            vertexCount = buffer.buildOrThrow().vertexCount();
        }

        public int getVertexCount() {
            return vertexCount;
        }
    }
}
