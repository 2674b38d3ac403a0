// Stand-in for Minecraft's ChunkBorderRenderer, not the real one: the chunk border debug renderer; draws nothing.
package net.minecraft.client.renderer.debug;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;

public class ChunkBorderRenderer {
    private final Minecraft minecraft;

    public ChunkBorderRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void render(PoseStack poseStack, MultiBufferSource bufferSource, double camX, double camY, double camZ) {
    }
}
