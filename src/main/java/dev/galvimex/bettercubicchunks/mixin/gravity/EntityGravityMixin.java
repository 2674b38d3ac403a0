package dev.galvimex.bettercubicchunks.mixin.gravity;

import dev.galvimex.bettercubicchunks.cube.CubeFrame;
import dev.galvimex.bettercubicchunks.cube.gravity.GravityEntity;
import dev.galvimex.bettercubicchunks.cube.gravity.GravityPhysics;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// Stores each entity's gravity frame and tilt, and replaces {@code Entity}'s
/// frame-dependent methods with frame-aware versions whenever the frame is
/// not {@link CubeFrame#UP}. In the {@code UP} frame vanilla runs unchanged.
@Mixin(Entity.class)
public abstract class EntityGravityMixin implements GravityEntity {

    @Shadow public double xo;
    @Shadow public double yo;
    @Shadow public double zo;
    @Shadow public boolean hasImpulse;

    @Shadow public abstract Vec3 position();
    @Shadow public abstract double getX();
    @Shadow public abstract double getZ();
    @Shadow public abstract float getEyeHeight();
    @Shadow public abstract Vec3 getDeltaMovement();
    @Shadow public abstract void setDeltaMovement(Vec3 movement);

    /**
     * Every entity starts in UP, so all overrides below fall through to vanilla until updateFrame
     * sets another frame.
     */
    @Unique
    private CubeFrame bcc$frame = CubeFrame.UP;
    /// Sideways tilt of the pull; {@code null} when there is none.
    @Unique
    @Nullable
    private Vec3 bcc$tilt;

    @Override
    public CubeFrame bcc$frame() {
        return bcc$frame;
    }

    @Override
    public void bcc$setFrame(CubeFrame frame) {
        this.bcc$frame = frame;
    }

    @Override
    @Nullable
    public Vec3 bcc$tilt() {
        return bcc$tilt;
    }

    @Override
    public void bcc$setTilt(@Nullable Vec3 tilt) {
        this.bcc$tilt = tilt;
    }

    /**
     * The frame is updated at the start of baseTick, so the rest of the tick sees this tick's
     * frame.
     */
    @Inject(method = "baseTick", at = @At("HEAD"))
    private void bcc$updateFrame(CallbackInfo ci) {
        GravityPhysics.updateFrame((Entity) (Object) this);
    }

    /**
     * In a turned frame the bounding box is rebuilt around the current
     * position for that frame. In the {@code UP} frame the vanilla box is kept.
     */
    @Inject(method = "makeBoundingBox()Lnet/minecraft/world/phys/AABB;", at = @At("RETURN"), cancellable = true)
    private void bcc$turnedBoundingBox(CallbackInfoReturnable<AABB> cir) {
        // Frames are compared with UP by reference, here and in every override below.
        if (bcc$frame != CubeFrame.UP) {
            cir.setReturnValue(GravityPhysics.makeBoundingBox((Entity) (Object) this, this.position(), bcc$frame));
        }
    }

    /**
     * In a turned frame movement is handled entirely by
     * {@link GravityPhysics#move} and vanilla's body is skipped.
     */
    @Inject(method = "move", at = @At("HEAD"), cancellable = true)
    private void bcc$moveInFrame(MoverType type, Vec3 movement, CallbackInfo ci) {
        // Cancelling at HEAD means none of vanilla's move runs in a turned frame, so
        // GravityPhysics.move must do all of its work.
        if (bcc$frame != CubeFrame.UP) {
            GravityPhysics.move((Entity) (Object) this, type, movement, bcc$frame);
            ci.cancel();
        }
    }

    /**
     * In a turned frame the block the entity stands on is found by
     * {@link GravityPhysics#onPos}.
     */
    @Inject(method = "getOnPos(F)Lnet/minecraft/core/BlockPos;", at = @At("HEAD"), cancellable = true)
    private void bcc$onPosInFrame(float offset, CallbackInfoReturnable<BlockPos> cir) {
        if (this.bcc$frame != CubeFrame.UP) {
            cir.setReturnValue(GravityPhysics.onPos((Entity) (Object) this, offset, this.bcc$frame));
        }
    }

    /// Eye position along the frame's up direction instead of world +Y.
    @Inject(method = "getEyePosition()Lnet/minecraft/world/phys/Vec3;", at = @At("HEAD"), cancellable = true)
    private void bcc$eyeInFrame(CallbackInfoReturnable<Vec3> cir) {
        if (this.bcc$frame != CubeFrame.UP) {
            // Example: with up = (1, 0, 0) and an eye height of 1.62, the eye sits 1.62 blocks
            // along +X from the position.
            final Vec3 up = this.bcc$frame.up();
            final double h = this.getEyeHeight();
            cir.setReturnValue(this.position().add(up.x * h, up.y * h, up.z * h));
        }
    }

    /**
     * Same as above, but interpolated from last tick's xo/yo/zo to the current position:
     * partialTicks 0 gives the old position and 1 the current one.
     */
    @Inject(method = "getEyePosition(F)Lnet/minecraft/world/phys/Vec3;", at = @At("HEAD"), cancellable = true)
    private void bcc$lerpedEyeInFrame(float partialTicks, CallbackInfoReturnable<Vec3> cir) {
        if (this.bcc$frame != CubeFrame.UP) {
            final Vec3 up = this.bcc$frame.up();
            final double h = this.getEyeHeight();
            final Vec3 p = this.position();
            cir.setReturnValue(new Vec3(
                Mth.lerp(partialTicks, this.xo, p.x) + up.x * h,
                Mth.lerp(partialTicks, this.yo, p.y) + up.y * h,
                Mth.lerp(partialTicks, this.zo, p.z) + up.z * h
            ));
        }
    }

    @Inject(method = "getEyeY", at = @At("HEAD"), cancellable = true)
    private void bcc$eyeYInFrame(CallbackInfoReturnable<Double> cir) {
        if (this.bcc$frame != CubeFrame.UP) {
            // Only the world Y of the eye is returned. With up along a horizontal axis, up.y is 0
            // and the result equals the feet Y.
            cir.setReturnValue(this.position().y + this.bcc$frame.up().y * this.getEyeHeight());
        }
    }

    /// The view vector is computed in frame-local axes and turned into world axes.
    @Inject(method = "calculateViewVector", at = @At("RETURN"), cancellable = true)
    private void bcc$viewInWorld(float xRot, float yRot, CallbackInfoReturnable<Vec3> cir) {
        if (this.bcc$frame != CubeFrame.UP) {
            // Injected at RETURN, so vanilla's xRot/yRot math builds the local vector first and
            // only the turn into world axes is added.
            cir.setReturnValue(this.bcc$frame.toWorld(cir.getReturnValue()));
        }
    }

    /// A push comes in world axes; it is turned into frame-local axes before
    /// being added to the velocity.
    @Inject(method = "push(DDD)V", at = @At("HEAD"), cancellable = true)
    private void bcc$pushInFrame(double x, double y, double z, CallbackInfo ci) {
        if (this.bcc$frame != CubeFrame.UP) {
            // Velocity is kept in frame-local axes. hasImpulse is set here because the vanilla
            // body that would set it is cancelled.
            this.setDeltaMovement(this.getDeltaMovement().add(this.bcc$frame.toLocal(x, y, z)));
            this.hasImpulse = true;
            ci.cancel();
        }
    }

}
