/*
 * Darkens the fog colour by how much sky the camera can see. CaveSky.update runs at the head of
 * setupColor, and at its tail the shadowed fog colour fields are scaled by CaveSky.factor().
 */
package dev.galvimex.bettercubicchunks.mixin.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.bettercubicchunks.client.CaveSky;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FogRenderer.class)
public abstract class FogRendererMixin {

    @Shadow private static float fogRed;
    @Shadow private static float fogGreen;
    @Shadow private static float fogBlue;

    // Measures how much sky the camera sees before vanilla computes the fog
    // color; afterwards the color is darkened by that factor.
    @Inject(method = "setupColor", at = @At("HEAD"))
    private static void bcc$measureSky(Camera camera, float partialTicks, ClientLevel level,
                                       int renderDistanceChunks, float bossColorModifier,
                                       CallbackInfo ci) {
        CaveSky.update(level, camera);
    }

    @Inject(method = "setupColor", at = @At("TAIL"))
    private static void bcc$darkenUnderground(Camera camera, float partialTicks, ClientLevel level,
                                              int renderDistanceChunks, float bossColorModifier,
                                              CallbackInfo ci) {
        // A factor of 1 or more leaves vanilla's colour alone; a factor of 0.25 turns a red of 0.8
        // into 0.2.
        float sky = CaveSky.factor();
        if (sky < 1.0F) {
            fogRed *= sky;
            fogGreen *= sky;
            fogBlue *= sky;
            // The clear colour is set again so the cleared background matches the darkened fog
            // rather than the unscaled colour.
            RenderSystem.clearColor(fogRed, fogGreen, fogBlue, 0.0F);
        }
    }
}
