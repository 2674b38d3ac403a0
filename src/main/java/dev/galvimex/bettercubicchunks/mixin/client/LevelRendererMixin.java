/*
 * Hooks the start of each frame's render setup to pass the camera's height on before the view area
 * is moved. A view area with the cubic interface gets the Y for its vertical window. The
 * compatibility layer hears of it together with the current client level. Either shadowed field
 * may be null, so each is checked before use.
 */
package dev.galvimex.bettercubicchunks.mixin.client;

import dev.galvimex.bettercubicchunks.client.ICubicViewArea;
import dev.galvimex.bettercubicchunks.client.compat.ClientCompat;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.culling.Frustum;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {
    @Shadow @Nullable private ClientLevel level;
    @Shadow @Nullable private ViewArea viewArea;

    /**
     * HEAD of the frame's render setup, before vanilla repositions the view area, so the vertical
     * window follows the camera's Y.
     */
    @Inject(method = "setupRender", at = @At("HEAD"))
    private void bcc$followCameraY(Camera camera, Frustum frustum, boolean hasCapturedFrustum, boolean isSpectator,
                                   CallbackInfo ci) {
        // Read once, so both receivers see the same height for this frame.
        double cameraY = camera.getPosition().y;
        // The instanceof test is false for null, so a view area not yet made is skipped too.
        if (this.viewArea instanceof ICubicViewArea cubic) {
            cubic.bcc$setCameraY(cameraY);
        }
        if (this.level != null) {
            ClientCompat.onCameraSetup(this.level, cameraY);
        }
    }
}
