/*
 * Passes the dimension's cloud height, together with the effects instance, through
 * ClientClouds.height, whose result becomes getCloudHeight's return value.
 */
package dev.galvimex.bettercubicchunks.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.galvimex.bettercubicchunks.client.ClientClouds;

import net.minecraft.client.renderer.DimensionSpecialEffects;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(DimensionSpecialEffects.class)
public abstract class DimensionSpecialEffectsMixin {

    @ModifyReturnValue(method = "getCloudHeight", at = @At("RETURN"))
    private float bcc$cloudsAboveTheCamera(float height) {
        // The cast through Object gives the mixin instance its target type.
        return ClientClouds.height((DimensionSpecialEffects) (Object) this, height);
    }
}
