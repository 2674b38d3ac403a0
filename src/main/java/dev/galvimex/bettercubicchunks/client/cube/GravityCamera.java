package dev.galvimex.bettercubicchunks.client.cube;

import dev.galvimex.bettercubicchunks.cube.CubeFrame;
import dev.galvimex.bettercubicchunks.cube.gravity.GravityEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/**
 * The camera's rotation for an entity under changed gravity.
 */
public final class GravityCamera {
    private GravityCamera() {
    }

    /**
     * The rotation of the entity's gravity frame, with its tilt applied on top; {@code null} when the entity stands in the normal upright frame without a
     * tilt.
     */
    @Nullable
    public static Quaternionf rotationOf(Entity entity) {
        // The cast throws ClassCastException for an entity that does not implement GravityEntity.
        GravityEntity gravity = (GravityEntity) entity;
        CubeFrame frame = gravity.bcc$frame();
        Vec3 tilt = gravity.bcc$tilt();
        if (frame == CubeFrame.UP && tilt == null) {
            // A null result means the camera needs no extra rotation.
            return null;
        }
        Quaternionf rotation = frame.rotation();
        if (tilt != null) {
            // Turn the up axis towards the opposite of the tilt.
            rotation.mul(new Quaternionf().rotationTo(0F, 1F, 0F,
                    (float) -tilt.x, (float) -tilt.y, (float) -tilt.z));
        }
        return rotation;
    }
}
