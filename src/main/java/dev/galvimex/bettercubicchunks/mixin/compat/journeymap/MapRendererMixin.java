/*
 * Hooks Journeymap's map renderer so that, at the start of each render call, JourneyMapSurface
 * draws the surface from the renderer's current zoom and centre block plus the call's offsets and
 * alpha, before Journeymap paints its own map on top.
 */
package dev.galvimex.bettercubicchunks.mixin.compat.journeymap;

import dev.galvimex.bettercubicchunks.client.map.JourneyMapSurface;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A frame of journeymap.
 *
 * The described surface is drawn under the map before Journeymap renders it.
 */
@Pseudo
@Mixin(targets = "journeymap.client.render.map.MapRenderer", remap = false)
public abstract class MapRendererMixin {

    /**
     * These are read fresh on every render, so the surface follows Journeymap's zoom and centre as
     * they change.
     */
    @Shadow protected int zoom;
    @Shadow protected double centerBlockX, centerBlockZ;

    /**
     * Injecting at HEAD runs before any of Journeymap's own drawing, which keeps the surface
     * underneath; require = 0 lets loading go on if no matching method is found.
     */
    @Inject(method = "render", at = @At("HEAD"), require = 0)
    private void bcc$drawTheDescribedSurface(GuiGraphics graphics, MultiBufferSource.BufferSource buffers, double offsetX, double offsetZ, float alpha, boolean showGrid, CallbackInfo ci) {
        JourneyMapSurface.drawUnder(graphics, zoom, centerBlockX, centerBlockZ, offsetX, offsetZ, alpha);
    }
}
