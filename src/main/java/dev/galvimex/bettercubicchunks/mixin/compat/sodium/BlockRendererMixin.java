/*
 * Swaps the model Sodium meshes for a block: in a cube world FaceModels.forBlock chooses it from
 * the original model, the block state and the position, and elsewhere the original model is kept.
 */
package dev.galvimex.bettercubicchunks.mixin.compat.sodium;

import dev.galvimex.bettercubicchunks.client.cube.FaceModels;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Meshing a block, with the model the cube's face set chose for it.
 */
@Mixin(value = BlockRenderer.class, remap = false)
public abstract class BlockRendererMixin {

    @ModifyVariable(method = "renderModel", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private BakedModel bcc$faceModel(BakedModel model, BakedModel unused, BlockState state, BlockPos pos, BlockPos origin) {
        // Testing inCubeWorld first leaves meshing outside cube worlds exactly as Sodium does it.
        return FaceModels.inCubeWorld() ? FaceModels.forBlock(model, state, pos) : model;
    }
}
