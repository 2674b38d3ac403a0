// Stand-in for Minecraft's DebugRenderer, not the real one: the debug overlays of a frame; of them only the chunk borders, switched by F3+G, whose line vertices are counted; draws nothing.
package net.minecraft.client.renderer.debug;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;

public class DebugRenderer {
    public final ChunkBorderRenderer chunkBorderRenderer;
    private boolean renderChunkborder;
    /** The chunk border line vertices of the last frame. */
    public int lastChunkBorderVertices;

    public DebugRenderer(Minecraft minecraft) {
        this.chunkBorderRenderer = new ChunkBorderRenderer(minecraft);
    }

    public boolean switchRenderChunkborder() {
        renderChunkborder = !renderChunkborder;
        return renderChunkborder;
    }

    public void render(PoseStack poseStack, double camX, double camY, double camZ) {
        BufferBuilder lines = new BufferBuilder();
        if (renderChunkborder) chunkBorderRenderer.render(poseStack, renderType -> lines, camX, camY, camZ);
        lastChunkBorderVertices = lines.buildOrThrow().vertexCount();
    }
}
