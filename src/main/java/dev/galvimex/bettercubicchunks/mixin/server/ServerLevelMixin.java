/*
 * Attaches a cubic server level to each dimension that CubicDimensions reports as cubic. It is
 * built at construction from the dimension's storage folder and closed after the level closes.
 * While that state exists, random block ticks are limited to FULL materialized cubes, non-player
 * entities outside FULL cubes are skipped, and entity-ticking checks also require a FULL cube.
 * Before a chunk is unloaded, DhHooks is given the chunk when DhPresence is active.
 */
package dev.galvimex.bettercubicchunks.mixin.server;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.chunk.CubicColumnState;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;
import dev.galvimex.bettercubicchunks.chunk.LoadedCubes;
import dev.galvimex.bettercubicchunks.compat.dh.DhHooks;
import dev.galvimex.bettercubicchunks.compat.dh.DhPresence;
import dev.galvimex.bettercubicchunks.core.CubeStatus;
import dev.galvimex.bettercubicchunks.core.CubicDimensions;
import dev.galvimex.bettercubicchunks.server.CubicServerLevel;
import dev.galvimex.bettercubicchunks.server.ICubicServerLevel;

import java.util.BitSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Owns the {@link CubicServerLevel} for cubic dimensions: creates it with the open storage,
 * closes it on shutdown, and runs random ticks in cubes whose column is currently loaded.
 */
@Mixin(ServerLevel.class)
public abstract class ServerLevelMixin implements ICubicServerLevel {
    /**
     * Null for non-cubic dimensions and when construction threw; each hook below checks it or the
     * column state and otherwise leaves vanilla behaviour alone.
     */
    @Unique @Nullable private CubicServerLevel bcc$cubic;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void bcc$init(CallbackInfo ci, @Local(argsOnly = true) LevelStorageSource.LevelStorageAccess storage) {
        ServerLevel self = (ServerLevel) (Object) this;
        if (CubicDimensions.isCubic(self)) {
            // A failing constructor is logged instead of rethrown, so the dimension still loads,
            // but as a plain level with no cubic state.
            try {
                bcc$cubic = new CubicServerLevel(self, storage.getDimensionPath(self.dimension()));
            } catch (Exception e) {
                BetterCubicChunks.LOGGER.error("Failed to initialise cubic chunks for {}",
                        self.dimension().location(), e);
            }
        }
    }

    @Override
    @Nullable
    public CubicServerLevel bcc$cubic() {
        return bcc$cubic;
    }

    /**
     * At HEAD, so DhHooks sees the chunk before vanilla unloads it.
     */
    @Inject(method = "unload(Lnet/minecraft/world/level/chunk/LevelChunk;)V", at = @At("HEAD"))
    private void bcc$handOffBeforeUnload(LevelChunk chunk, CallbackInfo ci) {
        if (bcc$cubic != null && DhPresence.active()) {
            DhHooks.beforeColumnLeaves(
                    (ServerLevel) (Object) this, chunk, true);
        }
    }

    /**
     * At TAIL, so cubic state closes only after vanilla's own close has run.
     */
    @Inject(method = "close", at = @At("TAIL"))
    private void bcc$close(CallbackInfo ci) {
        if (bcc$cubic != null) {
            bcc$cubic.close();
        }
    }

    /**
     * Replaces the vanilla block tick section for cubic columns: random ticks run only in
     * materialized sections whose cube is FULL, with the configured speed per section.
     */
    @Inject(method = "tickChunk", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/util/profiling/ProfilerFiller;popPush(Ljava/lang/String;)V", ordinal = 1),
            cancellable = true)
    private void bcc$tickCubesOnly(LevelChunk chunk, int randomTickSpeed,
                                   CallbackInfo ci, @Local ProfilerFiller profiler) {
        // The injection point is the second profiler popPush in tickChunk. Columns without cubic
        // state return here and keep vanilla's remaining block ticking.
        CubicColumnState state = ((ICubicColumn) chunk).bcc$state();
        if (state == null) {
            return;
        }
        // Cancelling skips the rest of vanilla tickChunk, so the popPush here and the pop at the
        // end keep the profiler's sections paired.
        ci.cancel();
        profiler.popPush("tickBlocks");
        if (randomTickSpeed > 0) {
            ServerLevel self = (ServerLevel) (Object) this;
            ChunkPos chunkPos = chunk.getPos();
            int minX = chunkPos.getMinBlockX();
            int minZ = chunkPos.getMinBlockZ();
            LevelChunkSection[] secs = chunk.getSections();
            // Only sections set here are visited, and of those only FULL ones tick. For example,
            // with bits 3 and 7 set and only cube 7 FULL, section 7 alone gets random ticks.
            BitSet materialized = state.materializedSections();
            for (int s = materialized.nextSetBit(0); s >= 0; s = materialized.nextSetBit(s + 1)) {
                if (state.status(s) != CubeStatus.FULL) {
                    continue;
                }
                LevelChunkSection section = secs[s];
                if (section.isRandomlyTicking()) {
                    // Section index to section Y to the section's lowest block Y. With mask 15,
                    // getBlockRandomPos then picks a spot inside the 16x16x16 cube starting at
                    // (minX, y, minZ).
                    int y = SectionPos.sectionToBlockCoord(
                            chunk.getSectionYFromSectionIndex(s));
                    // randomTickSpeed counts picks per section, so a speed of 3 gives three random
                    // positions in each FULL, randomly ticking section.
                    for (int i = 0; i < randomTickSpeed; i++) {
                        BlockPos pos = self.getBlockRandomPos(minX, y, minZ, 15);
                        profiler.push("randomTick");
                        // Subtracting the section origin turns the world position into
                        // section-local 0..15 coordinates.
                        BlockState blockState =
                                section.getBlockState(pos.getX() - minX, pos.getY() - y, pos.getZ() - minZ);
                        if (blockState.isRandomlyTicking()) {
                            blockState.randomTick(self, pos, self.random);
                        }
                        // The fluid is checked separately from the block, so a waterlogged block
                        // can have both ticked.
                        FluidState fluidState = blockState.getFluidState();
                        if (fluidState.isRandomlyTicking()) {
                            fluidState.randomTick(self, pos, self.random);
                        }
                        profiler.pop();
                    }
                }
            }
        }
        profiler.pop();
    }

    /**
     * Non-player entities only tick while the cube they stand in is fully loaded; otherwise
     * they are frozen in place.
     */
    @Inject(method = "tickNonPassenger", at = @At("HEAD"), cancellable = true)
    private void bcc$freezeInUnloadedCube(Entity entity, CallbackInfo ci) {
        // Players always tick, and levels without cubic state keep vanilla behaviour.
        if (bcc$cubic == null || entity instanceof ServerPlayer) {
            return;
        }
        // The entity's block position picks the cube. If that cube is not FULL, the whole tick is
        // cancelled and the entity stays where it is.
        if (!bcc$isCubeFull(entity.blockPosition())) {
            ci.cancel();
        }
    }

    /**
     * In cubic levels a position only counts as entity-ticking when its cube is fully loaded.
     */
    @ModifyReturnValue(method = "isPositionEntityTicking", at = @At("RETURN"))
    private boolean bcc$positionTickingNeedsCube(boolean original, BlockPos pos) {
        // This can only narrow vanilla's answer: a false original stays false, and a true one
        // becomes false when the cube at pos is not FULL.
        return original && (bcc$cubic == null || bcc$isCubeFull(pos));
    }

    @Unique
    @SuppressWarnings("null")
    private boolean bcc$isCubeFull(BlockPos pos) {
        return LoadedCubes.isFull(
                (ServerLevel) (Object) this, pos);
    }
}
