/*
 * Makes Xaero's dimension report that it does not use the world save when its own answer is true
 * and the storage helper says this dimension keeps its own files. The helper's answer is asked
 * once and cached per instance.
 */
package dev.galvimex.bettercubicchunks.mixin.compat.xaeroworldmap;

import dev.galvimex.bettercubicchunks.client.map.XaeroMapStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "xaero.map.world.MapDimension", remap = false)
public abstract class MapDimensionMixin {
    @Unique private Boolean bcc$ownFiles;

    @Inject(method = "isUsingWorldSave", at = @At("RETURN"), cancellable = true, require = 0)
    private void bcc$aCubicWorldIsNotInItsChunkFiles(CallbackInfoReturnable<Boolean> cir) {
        if (!cir.getReturnValue()) return;

        Boolean own = bcc$ownFiles;
        if (own == null) {
            own = XaeroMapStorage.keepsOwnFiles(this);
            // Storing a null answer leaves the cache unset, so the helper is asked again on the
            // next call.
            bcc$ownFiles = own;
        }

        if (own != null && own) cir.setReturnValue(false);
    }
}
