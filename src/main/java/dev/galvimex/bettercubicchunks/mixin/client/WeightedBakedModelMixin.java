/*
 * Mixin accessor that exposes the weighted baked model's private entry list through the FaceModels
 * access interface.
 */
package dev.galvimex.bettercubicchunks.mixin.client;

import dev.galvimex.bettercubicchunks.client.cube.FaceModels;

import java.util.List;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.WeightedBakedModel;
import net.minecraft.util.random.WeightedEntry;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Grants access to the weighted model list.
 */
@Mixin(WeightedBakedModel.class)
public abstract class WeightedBakedModelMixin implements FaceModels.WeightedBakedModelAccess {

    @Shadow
    @Final
    private List<WeightedEntry.Wrapper<BakedModel>> list;

    @Override
    public List<WeightedEntry.Wrapper<BakedModel>> bcc$list() {
        // Hands out the shadowed field itself, so callers see the same list object the model
        // holds.
        return this.list;
    }
}
