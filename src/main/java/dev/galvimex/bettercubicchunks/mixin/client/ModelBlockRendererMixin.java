/*
 * At the start of each block tessellation in a cube world, the model argument is replaced with the
 * one FaceModels.forBlock picks for that state and position, so the rest of the method renders the
 * replacement. require = 0 lets loading go on if the target is not found.
 */
package dev.galvimex.bettercubicchunks.mixin.client;

import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import dev.galvimex.bettercubicchunks.client.cube.FaceModels;

import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ModelBlockRenderer.class)
public abstract class ModelBlockRendererMixin {

    @Inject(method = "tesselateBlock", at = @At("HEAD"), require = 0)
    private void bcc$faceModel(CallbackInfo ci,
        @Local(argsOnly = true) LocalRef<BakedModel> model,
        @Local(argsOnly = true) BlockState state, @Local(argsOnly = true) BlockPos pos) {
        if (FaceModels.inCubeWorld()) model.set(FaceModels.forBlock(model.get(), state, pos));
    }
}
