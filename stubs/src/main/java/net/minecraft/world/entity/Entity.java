// Stand-in for Minecraft's Entity, not the real one: plain position, box, motion and rotation fields; a move adds the movement it is given (no collision).
package net.minecraft.world.entity;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Entity {
    private final EntityType<?> type;
    private final Level level;
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private float yRot;
    private float xRot;
    private int remainingFireTicks;
    protected boolean onGround;
    protected float bbWidth = 0.6F;
    protected float bbHeight = 1.8F;
    public int tickCount;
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
    public double xo;
    public double yo;
    public double zo;
    public boolean hasImpulse;
    protected boolean wasOnFire;
    protected Vec3 stuckSpeedMultiplier = Vec3.ZERO;
    public Optional<BlockPos> mainSupportingBlockPos = Optional.empty();
    private boolean onGroundNoBlocks;
    private float nextStep = 1.0F;
    private boolean removed;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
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

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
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
        position = new Vec3(x, y, z);
        setBoundingBox(makeBoundingBox());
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
        return removed;
    }

    /**
     * This stub only sets the flag, while Minecraft also takes the entity out of its level.
     */
    public void discard() {
        removed = true;
    }

    /**
     * Always false in this stub, while Minecraft checks for a vehicle.
     */
    public boolean isPassenger() {
        return false;
    }

    public boolean isSpectator() {
        return false;
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x;
        double dy = getY() - y;
        double dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Always false in this stub, while Minecraft reports actual water contact.
     */
    public boolean isInWater() {
        return false;
    }

    public boolean isInWaterRainOrBubble() {
        return false;
    }

    public void gameEvent(Holder<GameEvent> event) {
    }

    public void tick() {
        baseTick();
    }

    /**
     * This stub only stores last tick's position and rotations, while Minecraft's baseTick also
     * handles fire, fluids and portals.
     */
    public void baseTick() {
        xo = getX();
        yo = getY();
        zo = getZ();
        xRotO = getXRot();
        yRotO = getYRot();
    }

    protected AABB makeBoundingBox() {
        double half = bbWidth / 2.0;
        return new AABB(getX() - half, getY(), getZ() - half, getX() + half, getY() + bbHeight, getZ() + half);
    }

    /**
     * Unlike Minecraft, whose move collides the movement with blocks and entities and then sets
     * onGround and the collision flags, this stub adds the movement straight to the position and
     * never changes onGround or any collision flag.
     */
    public void move(MoverType type, Vec3 movement) {
        movement = maybeBackOffFromEdge(movement, type);
        setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z);
        BlockPos onPos = getOnPos(0.2F);
        checkFallDamage(movement.y, onGround(), level.getBlockState(onPos), onPos);
        float speedFactor = getBlockSpeedFactor();
        setDeltaMovement(getDeltaMovement().multiply(speedFactor, 1.0, speedFactor));
    }

    protected Vec3 maybeBackOffFromEdge(Vec3 vec, MoverType mover) {
        return vec;
    }

    protected BlockPos getOnPos(float yOffset) {
        return BlockPos.containing(getX(), getY() - yOffset, getZ());
    }

    protected BlockPos getBlockPosBelowThatAffectsMyMovement() {
        return getOnPos(0.500001F);
    }

    public float getEyeHeight() {
        return bbHeight * 0.85F;
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    public Vec3 getEyePosition(float partialTicks) {
        return new Vec3(Mth.lerp(partialTicks, xo, getX()), Mth.lerp(partialTicks, yo, getY()) + getEyeHeight(), Mth.lerp(partialTicks, zo, getZ()));
    }

    public double getEyeY() {
        return getY() + getEyeHeight();
    }

    public Vec3 getViewVector(float partialTicks) {
        return calculateViewVector(Mth.lerp(partialTicks, xRotO, getXRot()), Mth.lerp(partialTicks, yRotO, getYRot()));
    }

    public HitResult pick(double hitDistance, float partialTicks, boolean hitFluids) {
        Vec3 eye = getEyePosition(partialTicks);
        Vec3 view = getViewVector(partialTicks);
        Vec3 to = eye.add(view.x * hitDistance, view.y * hitDistance, view.z * hitDistance);
        return level.clip(new ClipContext(eye, to, ClipContext.Block.OUTLINE, hitFluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    protected Vec3 calculateViewVector(float xRot, float yRot) {
        float pitch = xRot * Mth.DEG_TO_RAD;
        float yaw = -yRot * Mth.DEG_TO_RAD;
        return new Vec3(Mth.sin(yaw) * Mth.cos(pitch), -Mth.sin(pitch), Mth.cos(yaw) * Mth.cos(pitch));
    }

    /**
     * Minecraft scales this push by the distance between the two, and skips entities very close
     * together or riding together. This stub always pushes each by 0.05 of the x and z offset.
     */
    public void push(Entity entity) {
        double dx = entity.getX() - getX();
        double dz = entity.getZ() - getZ();
        push(-dx * 0.05, 0.0, -dz * 0.05);
        entity.push(dx * 0.05, 0.0, dz * 0.05);
    }

    public void push(double x, double y, double z) {
        setDeltaMovement(getDeltaMovement().add(x, y, z));
        hasImpulse = true;
    }

    public boolean isControlledByLocalInstance() {
        return !level.isClientSide();
    }

    public double getGravity() {
        return 0.0;
    }

    public Vec3 getKnownMovement() {
        return getDeltaMovement();
    }

    protected float nextStep() {
        return (int) moveDist + 1;
    }

    private Vec3 limitPistonMovement(Vec3 movement) {
        return movement;
    }

    protected boolean isHorizontalCollisionMinor(Vec3 deltaMovement) {
        return false;
    }

    /**
     * This stub only tracks the distance fallen, while Minecraft also lets the block apply fall
     * damage on landing before resetting it.
     */
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
        if (onGround) resetFallDistance();
        else if (y < 0.0) fallDistance -= (float) y;
    }

    protected MovementEmission getMovementEmission() {
        return MovementEmission.ALL;
    }

    private boolean isStateClimbable(BlockState state) {
        return false;
    }

    private boolean vibrationAndSoundEffectsFromBlock(BlockPos pos, BlockState state, boolean playStepSound, boolean broadcastGameEvent, Vec3 entityPos) {
        return false;
    }

    protected void waterSwimSound() {
    }

    protected void processFlappingMovement() {
    }

    protected void tryCheckInsideBlocks() {
    }

    protected float getBlockSpeedFactor() {
        float factor = level.getBlockState(blockPosition()).getBlock().getSpeedFactor();
        return factor == 1.0F ? level.getBlockState(getBlockPosBelowThatAffectsMyMovement()).getBlock().getSpeedFactor() : factor;
    }

    protected int getFireImmuneTicks() {
        return 1;
    }

    protected void playEntityOnFireExtinguishedSound() {
    }

    private static List<VoxelShape> collectColliders(Entity entity, Level level, List<VoxelShape> collisions, AABB boundingBox) {
        return collisions;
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
