package dev.galvimex.bettercubicchunks.mixin.gravity;

import dev.galvimex.bettercubicchunks.cube.gravity.GravityEntity;

import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// Vanilla's sneaking edge back-off probes along world axes, so it is skipped
/// while the player's frame is turned and the movement is returned unchanged.
@Mixin(Player.class)
public abstract class PlayerGravityMixin {

    @Inject(method = "maybeBackOffFromEdge", at = @At("HEAD"), cancellable = true)
    private void bcc$noEdgeProbeOffFrame(Vec3 vec, MoverType moverType, CallbackInfoReturnable<Vec3> cir) {
        final Player self = (Player) (Object) this;
        // setReturnValue also cancels maybeBackOffFromEdge, so in a turned frame vec passes
        // through untouched for every mover type, sneaking or not.
        if (((GravityEntity) self).bcc$turned()) {
            cir.setReturnValue(vec);
        }
    }

}
