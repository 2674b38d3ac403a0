/*
 * Packs a cube's light changes into a single task on the server light engine. Section
 * empty/non-empty changes and block positions to recheck share one runnable, which is posted
 * through the engine's sorter mailbox at the column's queue level and then added to the engine's
 * task list. That list runs once it reaches the batch size. The task type paired with each
 * runnable is found once by reflection; if none is found, the updates go through the engine's own
 * per-call methods instead. Every runnable run by runUpdate is also guarded, so a throwing task is
 * logged at most once per five seconds and the batch continues.
 */
package dev.galvimex.bettercubicchunks.mixin.server;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.datafixers.util.Pair;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.mixin.core.accessor.ChunkMapAccessor;
import dev.galvimex.bettercubicchunks.server.light.ICubicLightEngine;

import it.unimi.dsi.fastutil.objects.ObjectList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ChunkTaskPriorityQueueSorter;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.util.thread.ProcessorHandle;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Queues a cube's light updates on the server light engine as one task per cube, processed
 * in vanilla's batches.
 */
@Mixin(ThreadedLevelLightEngine.class)
public abstract class ThreadedLevelLightEngineMixin extends LevelLightEngine implements ICubicLightEngine {

    @Shadow @Final private ChunkMap chunkMap;
    @Shadow @Final private ProcessorHandle<ChunkTaskPriorityQueueSorter.Message<Runnable>> sorterMailbox;
    @Shadow @Final private ObjectList<Pair<?, Runnable>> lightTasks;
    @Shadow @Final private int taskPerBatch;
    @Shadow protected abstract void runUpdate();

    /**
     * Shared by all engines, in milliseconds. It starts at zero, so the first failure always logs.
     */
    @Unique private static long bcc$lastTaskFailureLog;

    // The nested task-type constant used as the first element of each queued light task,
    // looked up by reflection once.
    @Unique private static Object bcc$preUpdate;
    /**
     * Set before the search runs, so a failed lookup is never retried and the null result is kept.
     */
    @Unique private static boolean bcc$preUpdateResolved;

    protected ThreadedLevelLightEngineMixin(LightChunkGetter chunkSource, boolean hasBlockLight, boolean hasSkyLight) {
        super(chunkSource, hasBlockLight, hasSkyLight);
    }

    /**
     * One message packaging a whole cube. Falls back to applying the updates directly when
     * the task type cannot be resolved.
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void bcc$applyCubeLightUpdate(int chunkX, int chunkZ, int[] statuses, long[] positions) {
        // With neither statuses nor positions there is nothing to apply, and no task is queued.
        if (statuses.length == 0 && positions.length == 0) {
            return;
        }
        Object preUpdate = bcc$preUpdateType();
        // Fallback path: these calls go through the threaded engine's overrides, which is why the
        // warning below speaks of one task per block.
        if (preUpdate == null) {
            for (int packed : statuses) {
                this.updateSectionStatus(SectionPos.of(chunkX, ICubicLightEngine.statusSectionY(packed), chunkZ),
                        ICubicLightEngine.statusEmpty(packed));
            }
            BlockPos.MutableBlockPos blockPos = new BlockPos.MutableBlockPos();
            for (long packed : positions) {
                this.checkBlock(blockPos.set(packed));
            }
            return;
        }
        // The column's packed key both tags the sorter message and looks up its queue level in the
        // chunk map.
        long chunkPos = ChunkPos.asLong(chunkX, chunkZ);
        // Inside the task, super reaches LevelLightEngine's direct implementations rather than the
        // threaded overrides, so the task applies the changes itself instead of queuing more
        // tasks.
        Runnable task = () -> {
            for (int packed : statuses) {
                super.updateSectionStatus(SectionPos.of(chunkX, ICubicLightEngine.statusSectionY(packed), chunkZ),
                        ICubicLightEngine.statusEmpty(packed));
            }
            BlockPos.MutableBlockPos blockPos = new BlockPos.MutableBlockPos();
            for (long packed : positions) {
                super.checkBlock(blockPos.set(packed));
            }
        };
        // When the mailbox runs this message, the pair joins lightTasks and a full batch flushes
        // at once. For example, with taskPerBatch of 4, the fourth add triggers runUpdate.
        this.sorterMailbox.tell(ChunkTaskPriorityQueueSorter.message(() -> {
            this.lightTasks.add(Pair.of(preUpdate, task));
            if (this.lightTasks.size() >= this.taskPerBatch) {
                this.runUpdate();
            }
        }, chunkPos, ((ChunkMapAccessor) this.chunkMap).bcc$getChunkQueueLevel(chunkPos)));
    }

    /**
     * A failing light task is logged and skipped, rate-limited to avoid a flood.
     */
    @WrapOperation(method = "runUpdate", at = @At(value = "INVOKE", target = "Ljava/lang/Runnable;run()V"))
    private void bcc$guardTask(Runnable task, Operation<Void> original) {
        try {
            original.call(task);
        } catch (Throwable t) {
            // A failure logs only if more than 5000 ms passed since the last logged one. For
            // example, failures at 10000, 12000 and 15001 ms log the first and third. The task is
            // skipped either way.
            long now = System.currentTimeMillis();
            if (now - bcc$lastTaskFailureLog > 5000L) {
                bcc$lastTaskFailureLog = now;
                BetterCubicChunks.LOGGER.error("Light task failed; skipping it", t);
            }
        }
    }

    /**
     * The nested task-type enum, found by reflection: the first constant of a nested enum
     * with exactly two constants.
     */
    @Unique
    private static Object bcc$preUpdateType() {
        if (!bcc$preUpdateResolved) {
            bcc$preUpdateResolved = true;
            // Scans every nested class; if more than one two-constant enum exists, whichever is
            // seen last wins.
            for (Class<?> nested : ThreadedLevelLightEngine.class.getDeclaredClasses()) {
                Object[] constants = nested.isEnum() ? nested.getEnumConstants() : null;
                if (constants != null && constants.length == 2) {
                    bcc$preUpdate = constants[0];
                }
            }
            if (bcc$preUpdate == null) {
                BetterCubicChunks.LOGGER.warn("Could not resolve the light engine's task type; "
                        + "cube light updates use one task per block");
            }
        }
        return bcc$preUpdate;
    }
}
