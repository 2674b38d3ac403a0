package dev.galvimex.bettercubicchunks.mixin.core.light;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LayerLightSectionStorage;
import net.minecraft.world.level.lighting.LightEngine;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Hardening of the light engine against single broken light updates.
 *
 * <p>The run of light updates is wrapped: if it throws, the failure is logged
 * (rate limited) and the pending node set and queues are dropped, so the
 * update is lost instead of failing again on every run.
 */
@Mixin(LightEngine.class)
public abstract class LightEngineMixin {
    @Shadow
    @Final
    private LongOpenHashSet blockNodesToCheck;

    @Shadow
    @Final
    private LongArrayFIFOQueue decreaseQueue;

    @Shadow
    @Final
    private LongArrayFIFOQueue increaseQueue;

    @Shadow
    @Final
    protected LightChunkGetter chunkSource;

    @Shadow
    @Final
    protected LayerLightSectionStorage<?> storage;

    @Shadow
    protected abstract BlockState getState(BlockPos pos);

    @Shadow
    protected abstract boolean shapeOccludes(long fromPos, BlockState fromState, long toPos, BlockState toState, Direction direction);

    @Shadow
    protected abstract void enqueueDecrease(long levelPos, long entry);

    @Shadow
    protected abstract void enqueueIncrease(long levelPos, long entry);

    /**
     * Static, so the 5 s log limit is shared by all light engines in all levels.
     */
    private static long bcc$lastFailureLog;

    @WrapMethod(method = "runLightUpdates")
    private int bcc$recoverFromFailedUpdate(Operation<Integer> original) {
        try {
            return original.call();
        } catch (Throwable t) {
            // All three pending structures are cleared so the next run does not retry the same
            // failing nodes.
            this.blockNodesToCheck.clear();
            this.decreaseQueue.clear();
            this.increaseQueue.clear();
            long now = System.currentTimeMillis();
            if (now - bcc$lastFailureLog > 5000L) {
                bcc$lastFailureLog = now;
                BetterCubicChunks.LOGGER.error("Light update failed; dropped the pending light nodes of this pass", t);
            }
            // The failed pass reports 0 as its result.
            return 0;
        }
    }
}
