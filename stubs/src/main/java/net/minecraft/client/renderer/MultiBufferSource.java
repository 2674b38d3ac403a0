// Stand-in for Minecraft's MultiBufferSource, not the real one: where vertex buffers come from.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    abstract class BufferSource implements MultiBufferSource {
    }
}
