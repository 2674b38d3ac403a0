// Stand-in for Minecraft's LivingEntity, not the real one: an entity with head and body rotations; its tick runs aiStep, which travels (moves by its motion, then gravity lowers the motion) and pushes the entities it touches.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    public float yHeadRot;
    public float yHeadRotO;
    public float yBodyRot;
    public float yBodyRotO;
    public float xxa;
    public float yya;
    public float zza;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public final float getScale() {
        return 1.0F;
    }

    @Override
    public void tick() {
        super.tick();
        aiStep();
    }

    public void aiStep() {
        travel(new Vec3(xxa, yya, zza));
        pushEntities();
    }

    public void travel(Vec3 travelVector) {
        if (isControlledByLocalInstance()) {
            move(MoverType.SELF, getDeltaMovement());
            Vec3 movement = getDeltaMovement();
            setDeltaMovement(movement.x, movement.y - getGravity(), movement.z);
        }
    }

    protected void pushEntities() {
        for (Entity entity : level().getEntities(this, getBoundingBox())) doPush(entity);
    }

    protected void doPush(Entity entity) {
        entity.push(this);
    }

    @Override
    public double getGravity() {
        return 0.08;
    }
}
