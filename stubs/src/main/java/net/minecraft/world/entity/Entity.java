// Stand-in for Minecraft's Entity, not the real one: plain position, box, motion and rotation fields.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final Level level;
    private final UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private float yRot;
    private float xRot;
    private int remainingFireTicks;
    protected boolean onGround;
    protected float bbWidth = 0.6F;
    protected float bbHeight = 1.8F;
    public float yRotO;
    public float xRotO;
    public boolean noPhysics;
    public float fallDistance;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean verticalCollisionBelow;
    public boolean minorHorizontalCollision;
    public boolean isInPowderSnow;
    public float flyDist;
    public float walkDist;
    public float moveDist;

    public Entity(EntityType<?> type, Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public Component getName() {
        return Component.literal(getClass().getSimpleName());
    }

    public UUID getUUID() {
        return uuid;
    }

    public BlockPos blockPosition() {
        return new BlockPos(getBlockX(), getBlockY(), getBlockZ());
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(getBlockX() >> 4, getBlockZ() >> 4);
    }

    public int getBlockX() {
        return Mth.floor(position.x);
    }

    public int getBlockY() {
        return Mth.floor(position.y);
    }

    public int getBlockZ() {
        return Mth.floor(position.z);
    }

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public void setPos(double x, double y, double z) {
        bb = bb.move(x - position.x, y - position.y, z - position.z);
        position = new Vec3(x, y, z);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public void setBoundingBox(AABB bb) {
        this.bb = bb;
    }

    public float getBbWidth() {
        return bbWidth;
    }

    public float getBbHeight() {
        return bbHeight;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public boolean onGround() {
        return onGround;
    }

    public float maxUpStep() {
        return 0.0F;
    }

    public void resetFallDistance() {
        fallDistance = 0.0F;
    }

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void setRemainingFireTicks(int ticks) {
        remainingFireTicks = ticks;
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0;
    }

    public boolean isRemoved() {
        return false;
    }

    public boolean isPassenger() {
        return false;
    }

    public boolean isInWater() {
        return false;
    }

    public boolean isInWaterRainOrBubble() {
        return false;
    }

    public void gameEvent(Holder<GameEvent> event) {
    }

    public enum MovementEmission {
        NONE(false, false),
        SOUNDS(true, false),
        EVENTS(false, true),
        ALL(true, true);

        private final boolean sounds;
        private final boolean events;

        MovementEmission(boolean sounds, boolean events) {
            this.sounds = sounds;
            this.events = events;
        }

        public boolean emitsAnything() {
            return sounds || events;
        }

        public boolean emitsEvents() {
            return events;
        }

        public boolean emitsSounds() {
            return sounds;
        }
    }
}
