package dev.galvimex.bettercubicchunks.mixin.gravity;

import dev.galvimex.bettercubicchunks.cube.gravity.GravityEntity;
import dev.galvimex.bettercubicchunks.cube.gravity.GravityPhysics;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Adds the sideways gravity pull to living entities.
@Mixin(LivingEntity.class)
public abstract class LivingEntityGravityMixin {

    /// When the entity has a tilt and is controlled locally, the pull from
    /// {@link GravityPhysics#sidewaysPull} is added to its velocity before
    /// vanilla's travel logic runs.
    @Inject(method = "travel", at = @At("HEAD"))
    private void bcc$sidewaysPull(Vec3 travelVector, CallbackInfo ci) {
        final LivingEntity self = (LivingEntity) (Object) this;
        final Vec3 tilt = ((GravityEntity) self).bcc$tilt();
        // No tilt means no pull. The pull is also skipped where this instance does not control the
        // entity.
        if (tilt == null || !self.isControlledByLocalInstance()) {
            return;
        }
        // Flying players get no sideways pull.
        if (self instanceof final Player player && player.getAbilities().flying) {
            return;
        }
        // The pull depends on the tilt and the entity's own getGravity() value. It is added before
        // vanilla travel reads the velocity.
        self.setDeltaMovement(self.getDeltaMovement().add(GravityPhysics.sidewaysPull(tilt, self.getGravity())));
    }

}
