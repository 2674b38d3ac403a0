/*
 * Exposes Entity's private and protected fields and methods to the gravity code through
 * Mixin-generated accessors and invokers, under bcc$ names so they cannot clash with Entity's own
 * members. Most fields get a getter and setter pair, so frame-aware movement code can read a
 * value, work on it and store it back, as vanilla's own move logic would. The nextStep name serves
 * two members, a field and a method, so it appears both as an accessor and as an invoker.
 */
package dev.galvimex.bettercubicchunks.mixin.gravity;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Access to {@code Entity}'s non-public state and helpers under
 * {@code bcc$}-prefixed names, for the frame-aware movement code.
 */
@Mixin(Entity.class)
public interface EntityAccessor {

    // ---- state fields ----

    @Accessor("wasOnFire")
    boolean bcc$wasOnFire();

    /**
     * Setter partner of the getter above; both map to the same field through the same name.
     */
    @Accessor("wasOnFire")
    void bcc$setWasOnFire(boolean value);

    @Accessor("stuckSpeedMultiplier")
    Vec3 bcc$stuckSpeedMultiplier();

    @Accessor("stuckSpeedMultiplier")
    void bcc$setStuckSpeedMultiplier(Vec3 value);

    @Accessor("mainSupportingBlockPos")
    Optional<BlockPos> bcc$mainSupportingBlockPos();

    /**
     * The value is an Optional, so callers clear it with Optional.empty() rather than null.
     */
    @Accessor("mainSupportingBlockPos")
    void bcc$setMainSupportingBlockPos(Optional<BlockPos> value);

    @Accessor("onGroundNoBlocks")
    boolean bcc$onGroundNoBlocks();

    @Accessor("onGroundNoBlocks")
    void bcc$setOnGroundNoBlocks(boolean value);

    /**
     * Only a setter is declared here, because reading the flag goes through Entity's public
     * onGround() method.
     */
    @Accessor("onGround")
    void bcc$setOnGround(boolean value);

    /**
     * The raw {@code nextStep} field; {@link #bcc$nextStep()} invokes the
     * method of the same name instead.
     */
    @Accessor("nextStep")
    float bcc$nextStepValue();

    /**
     * Writes the field directly and does not run the nextStep() method.
     */
    @Accessor("nextStep")
    void bcc$setNextStepValue(float value);

    // ---- vanilla-protected helpers ----

    @Invoker("nextStep")
    float bcc$nextStep();

    /**
     * Invokers call Entity's own protected methods on this entity and return their results
     * unchanged.
     */
    @Invoker("limitPistonMovement")
    Vec3 bcc$limitPistonMovement(Vec3 movement);

    @Invoker("isHorizontalCollisionMinor")
    boolean bcc$isHorizontalCollisionMinor(Vec3 movement);

    @Invoker("checkFallDamage")
    void bcc$checkFallDamage(double fallDistance, boolean onGround, BlockState blockState, BlockPos pos);

    @Invoker("getMovementEmission")
    Entity.MovementEmission bcc$getMovementEmission();

    @Invoker("isStateClimbable")
    boolean bcc$isStateClimbable(BlockState state);

    @Invoker("vibrationAndSoundEffectsFromBlock")
    boolean bcc$vibrationAndSoundEffectsFromBlock(BlockPos pos, BlockState state, boolean moving, boolean onGround, Vec3 onPos);

    @Invoker("waterSwimSound")
    void bcc$waterSwimSound();

    @Invoker("processFlappingMovement")
    void bcc$processFlappingMovement();

    @Invoker("tryCheckInsideBlocks")
    void bcc$tryCheckInsideBlocks();

    @Invoker("getBlockSpeedFactor")
    float bcc$getBlockSpeedFactor();

    @Invoker("getFireImmuneTicks")
    int bcc$getFireImmuneTicks();

    @Invoker("playEntityOnFireExtinguishedSound")
    void bcc$playEntityOnFireExtinguishedSound();

    /**
     * A static invoker: Mixin binds this to Entity's static collectColliders, which takes the
     * entity, level, collision list and box as plain arguments.
     */
    @Invoker("collectColliders")
    static List<VoxelShape> bcc$collectColliders(Entity entity, Level level, List<VoxelShape> collisions, AABB boundingBox) {
        // Java requires a body for an interface static method; Mixin replaces it when applied, so
        // this throw runs only if that never happened.
        throw new AssertionError("mixin invoker");
    }
}
