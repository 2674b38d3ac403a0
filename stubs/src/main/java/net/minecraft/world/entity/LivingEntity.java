// Stand-in for Minecraft's LivingEntity, not the real one: an entity with head and body rotations.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    public float yHeadRot;
    public float yHeadRotO;
    public float yBodyRot;
    public float yBodyRotO;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public final float getScale() {
        return 1.0F;
    }

    public void travel(Vec3 travelVector) {
        move(MoverType.SELF, getDeltaMovement());
    }

    @Override
    public double getGravity() {
        return 0.08;
    }
}
