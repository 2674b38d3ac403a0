/*
 * Narrows which chunks Journeymap's two mapping tasks paint: a chunk is kept only when Journeymap
 * itself would paint it and JourneyMapSurface.mayPaint also agrees for that task and chunk
 * position.
 */
package dev.galvimex.bettercubicchunks.mixin.compat.journeymap;

import com.llamalad7.mixinextras.sugar.Local;

import dev.galvimex.bettercubicchunks.client.map.JourneyMapSurface;

import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Journeymap's task for painting loaded chunks.
 */
@Pseudo
@Mixin(targets = {
        "journeymap.client.task.multi.BaseMapTask",
        "journeymap.client.task.multi.MapPlayerTask"
}, remap = false)
public abstract class MapTaskMixin {

    @Inject(method = "shouldRenderChunk", at = @At("RETURN"), cancellable = true, require = 0)
    private void bcc$notWhereTheSurfaceIsNotLoaded(CallbackInfoReturnable<Boolean> cir,
            @Local(argsOnly = true) ChunkPos coord) {
        // Only a true result is checked, so Journeymap's own refusals always stand and mayPaint is
        // never asked about chunks that would be skipped anyway.
        if (cir.getReturnValue() && !JourneyMapSurface.mayPaint(this, coord))
            cir.setReturnValue(false);
    }
}
