package dev.galvimex.bettercubicchunks.mixin.gravity;

import dev.galvimex.bettercubicchunks.cube.CubeFrame;
import dev.galvimex.bettercubicchunks.cube.gravity.GravityEntity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// When the shooter's frame is turned, the aim direction built from its
/// rotation is in frame-local axes and is turned into world axes before
/// {@link Projectile#shoot}. The shooter's known movement is carried over the
/// same way, without its vertical part while the shooter is on the ground.
@Mixin(Projectile.class)
public abstract class ProjectileGravityMixin {

    @Shadow public abstract void shoot(double x, double y, double z, float velocity, float inaccuracy);

    @Inject(method = "shootFromRotation", at = @At("HEAD"), cancellable = true)
    private void bcc$shootInWorld(Entity shooter, float xRot, float yRot, float zRot, float velocity, float inaccuracy, CallbackInfo ci) {
        final CubeFrame frame = ((GravityEntity) shooter).bcc$frame();
        if (frame == CubeFrame.UP) {
            return;
        }
        // This is vanilla's direction formula, evaluated in frame-local axes. Example: xRot 0 and
        // yRot 0 give (0, 0, 1), local forward. zRot enters only the Y part.
        final float dirX = -Mth.sin(yRot * Mth.DEG_TO_RAD) * Mth.cos(xRot * Mth.DEG_TO_RAD);
        final float dirY = -Mth.sin((xRot + zRot) * Mth.DEG_TO_RAD);
        final float dirZ = Mth.cos(yRot * Mth.DEG_TO_RAD) * Mth.cos(xRot * Mth.DEG_TO_RAD);
        final Vec3 world = frame.toWorld(dirX, dirY, dirZ);
        this.shoot(world.x, world.y, world.z, velocity, inaccuracy);

        final Vec3 known = shooter.getKnownMovement();
        // Known movement is treated as frame-local. Its y is dropped while on the ground, and the
        // result is turned into world axes.
        final Vec3 carried = frame.toWorld(known.x, shooter.onGround() ? 0.0 : known.y, known.z);
        final Projectile self = (Projectile) (Object) this;
        self.setDeltaMovement(self.getDeltaMovement().add(carried));
        // Cancelling keeps vanilla from shooting again with a world-axis direction and adding the
        // shooter's movement a second time.
        ci.cancel();
    }

}
