/*
 * Intercepts the debug chunk-border renderer at its start. When the client's current level is
 * cubic, the whole draw goes to CubicChunkBorders and vanilla's render is cancelled; otherwise
 * vanilla draws as usual.
 */
package dev.galvimex.bettercubicchunks.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.galvimex.bettercubicchunks.client.CubicChunkBorders;
import dev.galvimex.bettercubicchunks.core.CubicDimensions;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.debug.ChunkBorderRenderer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// In a cubic dimension, cube borders are drawn in place of vanilla's chunk borders.
@Mixin(ChunkBorderRenderer.class)
public abstract class ChunkBorderRendererMixin {

    @Shadow @Final
    private Minecraft minecraft;

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void bcc$cubicBorders(PoseStack poseStack, MultiBufferSource bufferSource,
                                  double camX, double camY, double camZ, CallbackInfo ci) {
        // With no level loaded, the null check short-circuits and vanilla's render runs untouched.
        var level = minecraft.level;
        if (level != null && CubicDimensions.isCubic(level)) {
            CubicChunkBorders.render(minecraft, poseStack, bufferSource, camX, camY, camZ);
            // Cancelling only after drawing stops vanilla from also drawing its column borders
            // over the cube borders.
            ci.cancel();
        }
    }
}
