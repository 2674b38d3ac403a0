package dev.galvimex.bettercubicchunks.mixin.compat.journeymap;

import dev.galvimex.bettercubicchunks.client.map.JourneyMapSurface;

import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Journeymap's fullscreen map, whose zoom out may be taken over by the surface view.
 */
@Pseudo
@Mixin(targets = "journeymap.client.ui.fullscreen.Fullscreen", remap = false)
public abstract class FullscreenMixin {

    // Journeymap's own zoom out is skipped when the surface view handled it.
    @Inject(method = "zoomOut", at = @At("HEAD"), cancellable = true, require = 0)
    private void bcc$furtherOutIsTheWholeWorld(CallbackInfo ci) {
        // The double cast is needed because this mixin class is not declared a Screen. At run time
        // it relies on Journeymap's Fullscreen being one. When furtherOut returns false,
        // Journeymap zooms out as usual.
        if (JourneyMapSurface.furtherOut((Screen) (Object) this)) {
            ci.cancel();
        }
    }
}
