package dev.galvimex.bettercubicchunks.cube.gravity;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.cube.CubeFrame;
import dev.galvimex.bettercubicchunks.cube.GravityField;
import dev.galvimex.bettercubicchunks.cube.GravityMode;
import dev.galvimex.bettercubicchunks.mixin.gravity.EntityAccessor;

import it.unimi.dsi.fastutil.doubles.DoubleListIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Frame-aware entity physics for levels with a {@code GravityField}: per-entity
 * frame switching with hysteresis, central-gravity tilt, and a frame-aware port
 * of entity movement and collision.
 */
public final class GravityPhysics {
    /** Margin by which the entity must be further along the candidate frame's up
     *  axis than along its current one before it switches frames. */
    private static final double FRAME_HYSTERESIS = 0.05;

    /** Counts logged player frame switches so only the first few are logged. */
    private static final AtomicInteger SWITCHES_LOGGED = new AtomicInteger();

    private GravityPhysics() {}

    /**
     * Update an entity's frame from its current position, with sticky
     * hysteresis, and in central mode tilt it toward the gravity direction.
     * Without a gravity field, and for projectiles, the entity is put back
     * upright.
     */
    public static void updateFrame(Entity entity) {
        GravityEntity ge = (GravityEntity) entity;
        GravityField gravity = GravityFields.of(entity.level());
        if (gravity == null || entity instanceof Projectile) {
            if (ge.bcc$frame() != CubeFrame.UP) switchFrame(entity, CubeFrame.UP);
            ge.bcc$setTilt(null);
            return;
        }
        Vec3 pos = entity.position();
        CubeFrame current = ge.bcc$frame();
        CubeFrame target = gravity.frame(pos.x, pos.y, pos.z);
        if (target != current) {
            // Switch once the entity is below zero along the current up axis, or
            // further along the target's up axis than the current one by the margin.
            double h = pos.dot(current.up());
            double tUp = pos.dot(target.up());
            // Example: h = 10.00 with tUp = 10.04 keeps the current frame, and tUp = 10.06
            // switches it. Once h is negative, it switches whatever tUp is.
            if (h < 0 || tUp > h + FRAME_HYSTERESIS) {
                switchFrame(entity, target);
                current = target;
            }
        }
        if (gravity.mode() == GravityMode.CENTRAL) {
            Vec3 localDown = current.toLocal(gravity.direction(pos.x, pos.y, pos.z));
            // A down vector within about 0.8 degrees of local -Y (cos = 0.9999) counts as upright
            // and clears the tilt.
            ge.bcc$setTilt(localDown.y > -0.9999 ? localDown : null);
        } else {
            ge.bcc$setTilt(null);
        }
    }

    /**
     * Switch {@code entity} into {@code frame}, re-expressing its rotation and
     * motion in the new frame-local coordinates so it keeps the same aim
     * direction and inertia, and rebuilding its bounding box.
     */
    public static void switchFrame(Entity entity, CubeFrame frame) {
        GravityEntity ge = (GravityEntity) entity;
        CubeFrame old = ge.bcc$frame();
        if (old == frame) return;
        if (entity instanceof Player && SWITCHES_LOGGED.incrementAndGet() <= 20) {
            BetterCubicChunks.LOGGER.info(
                    "{} player {} frame {} -> {} at {}", entity.level().isClientSide() ? "Client" : "Server",
                    entity.getName().getString(), old, frame, entity.position());
        }
        // Velocity, look and up are taken to world space with the old frame before setFrame;
        // reading them after the switch would rotate them with the wrong frame.
        Vec3 vel = old.toWorld(entity.getDeltaMovement()); // preserved physical inertia
        float yaw = entity.getYRot();
        float pitch = entity.getXRot();
        Vec3 look = old.toWorld(viewVector(pitch, yaw));
        // The vector 90 degrees above the look direction is the camera's up; anglesOf needs it to
        // recover yaw when the new look is straight up or down.
        Vec3 up = old.toWorld(viewVector(pitch - 90f, yaw));
        ge.bcc$setFrame(frame);
        entity.setDeltaMovement(frame.toLocal(vel));
        float[] a = anglesOf(frame.toLocal(look), frame.toLocal(up));
        entity.setYRot(a[0]);
        entity.setXRot(a[1]);
        // The previous-tick angles are overwritten too, so interpolation does not render a spin
        // from the old-frame angles.
        entity.yRotO = a[0];
        entity.xRotO = a[1];
        if (entity instanceof LivingEntity le) {
            le.yHeadRot = a[0];
            le.yHeadRotO = a[0];
            le.yBodyRot = a[0];
            le.yBodyRotO = a[0];
        }
        entity.setBoundingBox(makeBoundingBox(entity, entity.position(), frame));
    }

    /** Vanilla look direction for {@code (pitch, yaw)} (world verticals). */
    public static Vec3 viewVector(float pitch, float yaw) {
        float pitchRad = pitch * Mth.DEG_TO_RAD;
        float yawRad = -yaw * Mth.DEG_TO_RAD;
        float cosYaw = Mth.cos(yawRad);
        float sinYaw = Mth.sin(yawRad);
        float cosPitch = Mth.cos(pitchRad);
        float sinPitch = Mth.sin(pitchRad);
        return new Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }

    /** Invert {@link #viewVector}: returns {@code {yaw, pitch}}; {@code up} picks
     *  the yaw when looking straight up or down. */
    public static float[] anglesOf(Vec3 forward, Vec3 up) {
        float yaw;
        float pitch;
        double hl = Math.sqrt(forward.x * forward.x + forward.z * forward.z);
        // Below this horizontal length, atan2 of the horizontal parts is unstable, so yaw comes
        // from the up vector instead.
        if (hl > 1.0e-4) {
            // Example: forward (0,0,1) gives yaw 0 and pitch 0. Forward (-1,0,0) gives yaw 90,
            // which viewVector maps back to (-1,0,0).
            yaw = (float) Math.toDegrees(Math.atan2(-forward.x, forward.z));
            pitch = (float) Math.toDegrees(-Math.atan2(forward.y, hl));
        } else if (forward.y > 0) {
            pitch = -90f;
            // Looking straight up, the camera's up equals (sin yaw, 0, -cos yaw), so this atan2
            // returns the yaw.
            yaw = (float) Math.toDegrees(Math.atan2(up.x, -up.z));
        } else {
            pitch = 90f;
            // Looking straight down, the camera's up equals (-sin yaw, 0, cos yaw).
            yaw = (float) Math.toDegrees(Math.atan2(-up.x, up.z));
        }
        return new float[]{Mth.wrapDegrees(yaw), pitch};
    }

    /** The AABB the entity's width/height occupies at {@code position}, rotated into {@code frame}. */
    public static AABB makeBoundingBox(Entity entity, Vec3 position, CubeFrame frame) {
        float w = entity.getBbWidth() / 2.0f;
        float h = entity.getBbHeight();
        Vec3 corner = frame.toWorld(-w, 0, -w);
        Vec3 corner2 = frame.toWorld(w, h, w);
        // Min/max are needed because rotation can put the local max corner at the smaller world
        // coordinate, as when up points along a negative world axis. Two corners suffice only
        // while frames map axes onto axes.
        double minX = Math.min(corner.x, corner2.x);
        double minY = Math.min(corner.y, corner2.y);
        double minZ = Math.min(corner.z, corner2.z);
        double maxX = Math.max(corner.x, corner2.x);
        double maxY = Math.max(corner.y, corner2.y);
        double maxZ = Math.max(corner.z, corner2.z);
        return new AABB(position.x + minX, position.y + minY, position.z + minZ,
                position.x + maxX, position.y + maxY, position.z + maxZ);
    }

    // ------------------------------------------------------------------
    // Small frame-axis AABB / vector helpers
    // ------------------------------------------------------------------

    /** The world coordinate of this AABB's "floor" face along the frame's up axis. */
    private static double bottom(AABB box, CubeFrame f) {
        int a = f.upAxis();
        boolean positive = f.upSign() > 0;
        return switch (a) {
            // With a negative up sign the floor is the max face.
            case 0 -> positive ? box.minX : box.maxX;
            case 1 -> positive ? box.minY : box.maxY;
            default -> positive ? box.minZ : box.maxZ;
        };
    }

    /** A thin slab just below the box's floor face - used to test ground contact. */
    private static AABB underside(AABB box, CubeFrame f) {
        // The slab lies outside the box, eps thick, beyond the floor face. It touches nothing the
        // box already overlaps.
        double eps = 1.0e-6;
        int a = f.upAxis();
        boolean positive = f.upSign() > 0;
        return switch (a) {
            case 0 -> positive
                    ? new AABB(box.minX - eps, box.minY, box.minZ, box.minX, box.maxY, box.maxZ)
                    : new AABB(box.maxX, box.minY, box.minZ, box.maxX + eps, box.maxY, box.maxZ);
            case 1 -> positive
                    ? new AABB(box.minX, box.minY - eps, box.minZ, box.maxX, box.minY, box.maxZ)
                    : new AABB(box.minX, box.maxY, box.minZ, box.maxX, box.maxY + eps, box.maxZ);
            default -> positive
                    ? new AABB(box.minX, box.minY, box.minZ - eps, box.maxX, box.maxY, box.minZ)
                    : new AABB(box.minX, box.minY, box.maxZ, box.maxX, box.maxY, box.maxZ + eps);
        };
    }

    private static AABB moveAlong(AABB box, int a, double d) {
        return switch (a) {
            case 0 -> box.move(d, 0, 0);
            case 1 -> box.move(0, d, 0);
            default -> box.move(0, 0, d);
        };
    }

    private static double component(Vec3 v, int a) {
        return a == 0 ? v.x : (a == 1 ? v.y : v.z);
    }

    private static Vec3 withComponent(Vec3 v, int a, double d) {
        if (a == 0) return new Vec3(d, v.y, v.z);
        if (a == 1) return new Vec3(v.x, d, v.z);
        return new Vec3(v.x, v.y, d);
    }

    // ------------------------------------------------------------------
    // Ground / support state (frame-aware port of Entity.setOnGround/onPos)
    // ------------------------------------------------------------------

    /**
     * The block below {@code entity}'s feet, frame-aware - the gravity-frame port
     * of {@code Entity.getOnPos()}. Without a cached supporting block this is the
     * block at the position offset by {@code posOffsetY} against the frame's up
     * vector.
     *
     * <p>With a cached {@code mainSupportingBlockPos}, it is returned unchanged if
     * {@code posOffsetY} is tiny or the block is a fence (for small offsets), wall
     * or fence gate; otherwise its up-axis coordinate is replaced by the floored
     * entity position offset along gravity.
     */
    public static BlockPos onPos(Entity entity, float posOffsetY, CubeFrame f) {
        EntityAccessor access = (EntityAccessor) entity;
        Vec3 up = f.up();
        Vec3 pos = entity.position();
        Optional<BlockPos> main = access.bcc$mainSupportingBlockPos();
        if (main.isPresent()) {
            BlockPos blockpos = main.get();
            // Also returns the cached block when posOffsetY is NaN, since the comparison is
            // negated.
            if (!(posOffsetY > 1.0E-5F)) return blockpos;
            BlockState state = entity.level().getBlockState(blockpos);
            boolean fenceAtop = (posOffsetY <= 0.5
                    && state.is(BlockTags.FENCES))
                    || state.is(BlockTags.WALLS)
                    || state.getBlock() instanceof FenceGateBlock;
            if (fenceAtop) return blockpos;
            int axis = f.upAxis();
            // Example: up +Y with position y 64.1 and offset 0.2 gives floor(63.9) = 63. With up
            // -Y, the same numbers give floor(64.3) = 64.
            int floored = Mth.floor(component(pos, axis) - component(up, axis) * posOffsetY);
            return axis == 0 ? new BlockPos(floored, blockpos.getY(), blockpos.getZ())
                    : axis == 1 ? blockpos.atY(floored)
                    : new BlockPos(blockpos.getX(), blockpos.getY(), floored);
        }
        // Samples the point posOffsetY below the feet, against the frame's up vector.
        return BlockPos.containing(pos.x - up.x * posOffsetY, pos.y - up.y * posOffsetY, pos.z - up.z * posOffsetY);
    }

    /**
     * Frame-aware {@code Entity.move}. The entity's {@code deltaMovement} stays
     * in frame-local space; only the collision sweep runs in world-aligned
     * space, and the result is rotated back into the frame.
     *
     * <p>Ground/support logic goes through {@link #onPos} and
     * {@link #setOnGround}, and the stuck-speed multiplier is applied and reset
     * here.
     */
    public static void move(Entity entity, MoverType type, Vec3 movement, CubeFrame f) {
        EntityAccessor acc = (EntityAccessor) entity;
        Level level = entity.level();
        // Only SELF movement arrives already frame-local. Every other mover type passes a world
        // vector, so it is rotated into the frame.
        Vec3 local = type == MoverType.SELF ? movement : f.toLocal(movement);

        if (entity.noPhysics) {
            Vec3 w = f.toWorld(local);
            entity.setPos(entity.getX() + w.x, entity.getY() + w.y, entity.getZ() + w.z);
            return;
        }

        acc.bcc$setWasOnFire(entity.isOnFire());
        if (type == MoverType.PISTON) {
            // The piston limit is applied to the world-space movement, and only the result is
            // rotated into the frame.
            Vec3 limited = acc.bcc$limitPistonMovement(movement);
            if (limited.equals(Vec3.ZERO)) return;
            local = f.toLocal(limited);
        }

        level.getProfiler().push("move");

        // Apply and reset the stuck-in-block speed multiplier.
        Vec3 stuck = acc.bcc$stuckSpeedMultiplier();
        if (stuck.lengthSqr() > 1.0e-7) {
            local = local.multiply(stuck);
            acc.bcc$setStuckSpeedMultiplier(Vec3.ZERO);
            entity.setDeltaMovement(Vec3.ZERO);
        }

        Vec3 worldMove = f.toWorld(local);
        Vec3 worldResult = collide(entity, worldMove, f);
        double moved = worldResult.lengthSqr();

        if (moved > 1.0E-7) {
            // A squared length of at least 1 means a move of a block or more this tick. The path
            // is clipped so a fall-damage-resetting block along it clears the fall distance.
            if (entity.fallDistance != 0.0F && moved >= 1.0) {
                BlockHitResult fallHit = level.clip(new ClipContext(entity.position(), entity.position().add(worldResult),
                        ClipContext.Block.FALLDAMAGE_RESETTING, ClipContext.Fluid.WATER, entity));
                if (fallHit.getType() != HitResult.Type.MISS) {
                    entity.resetFallDistance();
                }
            }
            entity.setPos(entity.getX() + worldResult.x, entity.getY() + worldResult.y, entity.getZ() + worldResult.z);
        }

        level.getProfiler().pop();
        level.getProfiler().push("rest");

        // Collision flags compare frame-local vectors, so horizontal and vertical mean relative to
        // the frame's up axis. Only the horizontal checks use Mth.equal.
        Vec3 result = f.toLocal(worldResult);
        boolean xHit = !Mth.equal(local.x, result.x);
        boolean zHit = !Mth.equal(local.z, result.z);
        entity.horizontalCollision = xHit || zHit;
        entity.verticalCollision = local.y != result.y;
        entity.verticalCollisionBelow = entity.verticalCollision && local.y < 0.0;
        entity.minorHorizontalCollision = entity.horizontalCollision && acc.bcc$isHorizontalCollisionMinor(result);

        // Must run before onPos below, which reads the mainSupportingBlockPos that setOnGround
        // stores.
        setOnGround(entity, entity.verticalCollisionBelow, result, f);

        BlockPos onPos = onPos(entity, 0.2F, f);
        BlockState onState = level.getBlockState(onPos);
        // Passes the local y, so fall damage is measured along the frame's up axis.
        acc.bcc$checkFallDamage(result.y, entity.onGround(), onState, onPos);

        if (entity.isRemoved()) {
            level.getProfiler().pop();
        } else {
            if (entity.horizontalCollision) {
                Vec3 dm = entity.getDeltaMovement();
                // deltaMovement is frame-local, so only the local axes that were blocked are
                // zeroed.
                entity.setDeltaMovement(xHit ? 0.0 : dm.x, dm.y, zHit ? 0.0 : dm.z);
            }
            Block block = onState.getBlock();
            if (local.y != result.y) {
                block.updateEntityAfterFallOn(level, entity);
            }
            if (entity.onGround()) {
                block.stepOn(level, onPos, onState, entity);
            }

            Entity.MovementEmission emission = acc.bcc$getMovementEmission();
            if (emission.emitsAnything() && !entity.isPassenger()) {
                double dx = result.x;
                double dy = result.y;
                double dz = result.z;
                entity.flyDist += (float) (result.length() * 0.6);
                BlockPos below = onPos(entity, 1.0E-5F, f);
                BlockState belowState = level.getBlockState(below);
                if (!acc.bcc$isStateClimbable(belowState)) {
                    // Vertical travel adds to moveDist only when the block underfoot is climbable.
                    dy = 0.0;
                }
                entity.walkDist += (float) result.horizontalDistance() * 0.6F;
                entity.moveDist += (float) Math.sqrt(dx * dx + dy * dy + dz * dz) * 0.6F;
                if (entity.moveDist > acc.bcc$nextStepValue() && !belowState.isAir()) {
                    boolean sameBlock = below.equals(onPos);
                    boolean played = acc.bcc$vibrationAndSoundEffectsFromBlock(
                            onPos, onState, emission.emitsSounds(), sameBlock, local);
                    if (!sameBlock) {
                        played |= acc.bcc$vibrationAndSoundEffectsFromBlock(below, belowState, false, emission.emitsEvents(), local);
                    }
                    if (played) {
                        acc.bcc$setNextStepValue(acc.bcc$nextStep());
                    } else if (entity.isInWater()) {
                        acc.bcc$setNextStepValue(acc.bcc$nextStep());
                        if (emission.emitsSounds()) {
                            acc.bcc$waterSwimSound();
                        }
                        if (emission.emitsEvents()) {
                            entity.gameEvent(GameEvent.SWIM);
                        }
                    }
                } else if (belowState.isAir()) {
                    acc.bcc$processFlappingMovement();
                }
            }

            acc.bcc$tryCheckInsideBlocks();
            float blockSpeedFactor = acc.bcc$getBlockSpeedFactor();
            // The speed factor scales the local x and z, so it slows movement in the frame's
            // horizontal plane.
            entity.setDeltaMovement(entity.getDeltaMovement().multiply(blockSpeedFactor, 1.0, blockSpeedFactor));
            // The 1e-6 shrink keeps fire or lava that only touches a face of the box from
            // counting.
            if (level.getBlockStatesIfLoaded(entity.getBoundingBox().deflate(1.0E-6))
                    .noneMatch(state -> state.is(BlockTags.FIRE) || state.is(Blocks.LAVA))) {
                if (entity.getRemainingFireTicks() <= 0) {
                    entity.setRemainingFireTicks(-acc.bcc$getFireImmuneTicks());
                }
                if (acc.bcc$wasOnFire() && (entity.isInPowderSnow || entity.isInWaterRainOrBubble())) {
                    acc.bcc$playEntityOnFireExtinguishedSound();
                }
            }
            if (entity.isOnFire() && (entity.isInPowderSnow || entity.isInWaterRainOrBubble())) {
                entity.setRemainingFireTicks(-acc.bcc$getFireImmuneTicks());
            }
            level.getProfiler().pop();
        }
    }

    /**
     * Frame-aware {@code Entity.setOnGround} + {@code checkSupportingBlock}.
     * The supporting-block query uses the slab below the box's floor face; if
     * nothing is found there, it is retried shifted back along
     * {@code -localMovement} (horizontal components only).
     */
    private static void setOnGround(Entity entity, boolean onGround, @Nullable Vec3 localMovement, CubeFrame f) {
        EntityAccessor acc = (EntityAccessor) entity;
        acc.bcc$setOnGround(onGround);
        if (onGround) {
            AABB supportQuery = underside(entity.getBoundingBox(), f);
            Optional<BlockPos> found = entity.level().findSupportingBlock(entity, supportQuery);
            // When a block is found, or the previous tick had already found none, that result
            // stands with no retry. The retry only happens when support first goes missing.
            if (found.isPresent() || acc.bcc$onGroundNoBlocks()) {
                acc.bcc$setMainSupportingBlockPos(found);
            } else if (localMovement != null) {
                // The shift uses only the local horizontal parts, so it stays in the frame's
                // horizontal plane.
                Vec3 worldBack = f.toWorld(-localMovement.x, 0.0, -localMovement.z);
                supportQuery = supportQuery.move(worldBack.x, worldBack.y, worldBack.z);
                found = entity.level().findSupportingBlock(entity, supportQuery);
                acc.bcc$setMainSupportingBlockPos(found);
            }
            // Records the miss so the next tick skips the retry.
            acc.bcc$setOnGroundNoBlocks(found.isEmpty());
        } else {
            acc.bcc$setOnGroundNoBlocks(false);
            if (acc.bcc$mainSupportingBlockPos().isPresent()) {
                acc.bcc$setMainSupportingBlockPos(Optional.empty());
            }
        }
    }

    /**
     * Frame-aware {@code Entity.collide}: gather world solids, slide-collide
     * the world-space displacement, then attempt a step-up along the up axis.
     */
    private static Vec3 collide(Entity entity, Vec3 worldMove, CubeFrame f) {
        AABB box = entity.getBoundingBox();
        Level level = entity.level();
        // Entity shapes are collected once over the swept box and reused for the step-up attempt.
        List<VoxelShape> entityShapes = level.getEntityCollisions(entity, box.expandTowards(worldMove));
        // A zero move skips collider collection entirely.
        Vec3 worldResult = worldMove.lengthSqr() == 0.0 ? worldMove
                : collideWithShapes(worldMove, box,
                EntityAccessor.bcc$collectColliders(entity, level, entityShapes,
                        box.expandTowards(worldMove)), f);

        Vec3 local = f.toLocal(worldResult);
        Vec3 localMove = f.toLocal(worldMove);
        boolean xHit = localMove.x != local.x;
        boolean yHit = localMove.y != local.y;
        boolean zHit = localMove.z != local.z;
        boolean down = yHit && localMove.y < 0.0;
        float step = entity.maxUpStep();
        // Step-up runs only when (landing || onGround()) && (xHit || zHit).
        if (step > 0.0F && (down || entity.onGround()) && (xHit || zHit)) {
            // When landing, the base is the box already moved down to the collided height, so step
            // heights are measured from the floor it reached.
            AABB base = down ? box.move(f.toWorld(0.0, local.y, 0.0)) : box;
            AABB reach = base.expandTowards(f.toWorld(localMove.x, step, localMove.z));
            if (!down) {
                // When already on the ground, the reach extends slightly below the feet so the
                // supporting floor is included.
                reach = reach.expandTowards(f.toWorld(0.0, -1.0E-5F, 0.0));
            }
            List<VoxelShape> colliders = EntityAccessor.bcc$collectColliders(
                    entity, level, entityShapes, reach);
            float[] steps = stepHeights(base, colliders, step, (float) local.y, f);
            // Heights are ascending, so the lowest step that gains horizontal distance wins.
            for (float h : steps) {
                Vec3 attempt = collideWithShapes(f.toWorld(localMove.x, h, localMove.z), base, colliders, f);
                Vec3 attemptLocal = f.toLocal(attempt);
                if (attemptLocal.horizontalDistanceSqr() > local.horizontalDistanceSqr()) {
                    // Lowered is how far base sits below box along up. It is 0 unless landing.
                    // Example: base 0.3 below and an attempt rising 0.5 give a net 0.2 up from the
                    // original box.
                    double lowered = (bottom(box, f) - bottom(base, f)) * f.upSign();
                    return f.toWorld(attemptLocal.add(0.0, -lowered, 0.0));
                }
            }
        }
        return worldResult;
    }

    /** Sorted, distinct candidate step heights: collider coordinates along the
     *  up axis, measured from the box floor, within {@code [0, maxStep]} and
     *  not equal to {@code required}. */
    private static float[] stepHeights(AABB box, List<VoxelShape> colliders, float maxStep, float required, CubeFrame f) {
        List<Float> result = new ArrayList<>(4);
        double bottom = bottom(box, f);
        Direction.Axis axis = Direction.Axis.values()[f.upAxis()];
        int sign = f.upSign();
        for (VoxelShape shape : colliders) {
            DoubleListIterator iterator = shape.getCoords(axis).iterator();
            while (iterator.hasNext()) {
                double coord = iterator.next();
                // Multiplying by the up sign turns a world coordinate into height above the floor
                // along up. This also holds when up is a negative axis.
                float height = (float) ((coord - bottom) * sign);
                // The Float list makes the duplicate check compare boxed values; the array is
                // sorted afterwards.
                if (height >= 0.0F && height <= maxStep && height != required && !result.contains(height)) {
                    result.add(height);
                }
            }
        }
        float[] array = new float[result.size()];
        for (int i = 0; i < array.length; i++) array[i] = result.get(i);
        Arrays.sort(array);
        return array;
    }

    /** Collide {@code worldMove} against {@code shapes} axis by axis: up axis
     *  first, then the larger horizontal delta, then the other one. */
    private static Vec3 collideWithShapes(Vec3 worldMove, AABB box, List<VoxelShape> shapes, CubeFrame f) {
        if (shapes.isEmpty()) return worldMove;
        int up = f.upAxis();
        // The two non-up axes, in index order: up 0 gives 1 and 2, up 1 gives 0 and 2, and up 2
        // gives 0 and 1.
        int a1 = up == 0 ? 1 : 0;
        int a2 = up == 2 ? 1 : 2;
        Vec3 move = worldMove;
        double d0 = component(move, up);
        if (d0 != 0.0) {
            d0 = Shapes.collide(Direction.Axis.values()[up], box, shapes, d0);
            // The box is moved after each axis so the next axis sweeps from the new position.
            // After the last axis it is not moved, since it is no longer read.
            if (d0 != 0.0) box = moveAlong(box, up, d0);
            move = withComponent(move, up, d0);
        }
        // The larger horizontal delta is collided first. On a tie, a1 goes first.
        boolean preferAxis1 = Math.abs(component(move, a1)) < Math.abs(component(move, a2));
        int first = preferAxis1 ? a2 : a1;
        int second = preferAxis1 ? a1 : a2;
        double d1 = component(move, first);
        if (d1 != 0.0) {
            d1 = Shapes.collide(Direction.Axis.values()[first], box, shapes, d1);
            if (d1 != 0.0) box = moveAlong(box, first, d1);
            move = withComponent(move, first, d1);
        }
        double d2 = component(move, second);
        if (d2 != 0.0) {
            d2 = Shapes.collide(Direction.Axis.values()[second], box, shapes, d2);
            move = withComponent(move, second, d2);
        }
        return move;
    }

    /** Horizontal pull from the tilt: the tilt's horizontal components scaled
     *  by {@code accel}. */
    public static Vec3 sidewaysPull(Vec3 tilt, double accel) {
        // The tilt is in frame-local space, so the pull lies in the frame's horizontal plane.
        return new Vec3(tilt.x * accel, 0.0, tilt.z * accel);
    }
}
