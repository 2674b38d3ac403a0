package dev.galvimex.bettercubicchunks.cube.gravity;

import dev.galvimex.bettercubicchunks.cube.CubeFrame;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Per-entity gravity state: the frame the entity currently lives in and, under
 * central gravity, its tilt.
 */
public interface GravityEntity {
    /** The frame this entity's rotation and motion live in. */
    CubeFrame bcc$frame();

    /**
     * Sets only the frame; GravityPhysics.switchFrame also re-expresses rotation, motion and
     * bounding box for the new frame.
     */
    void bcc$setFrame(CubeFrame frame);

    /** The central-gravity "down" direction in this entity's frame-local space, or
     *  {@code null} when it is standing "up" (no tilt). */
    @Nullable
    Vec3 bcc$tilt();

    void bcc$setTilt(@Nullable Vec3 tilt);

    /** Whether this entity is in any frame other than {@link CubeFrame#UP}. */
    default boolean bcc$turned() {
        return bcc$frame() != CubeFrame.UP;
    }
}
