package dev.galvimex.bettercubicchunks.mixin.core.light;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.chunk.CubicColumnState;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;
import dev.galvimex.bettercubicchunks.cube.CubeFrame;
import dev.galvimex.bettercubicchunks.mixin.core.accessor.LayerLightSectionStorageAccessor;
import dev.galvimex.bettercubicchunks.worldgen.cube.CubeTerrain;
import dev.galvimex.bettercubicchunks.worldgen.cube.CubeWorldGenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LightEngine;
import net.minecraft.world.level.lighting.SkyLightEngine;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sky-light node checks on the non-top faces of a cube world. Instead of
 * vanilla's downward walk, a cell is checked along its face normal: if the walk
 * outward reaches terrain the generator reports as open, the column is lit with
 * 15; otherwise stored light is removed and pulled back in from neighbours.
 * The top face and worlds without known terrain keep the vanilla behaviour.
 */
@Mixin(SkyLightEngine.class)
public abstract class CubeSkyLightMixin extends LightEngineMixin {
    /** Maximum number of steps for the walks along a face normal. */
    @Unique
    private static final int BCC_RAY_LIMIT = 4096;

    /**
     * Removal entry at level 15 in all directions, for the cell that heads a 15 column that has
     * lost its sky.
     */
    @Unique
    private static final long BCC_CUBE_REMOVE_TOP_SKY_SOURCE = LightEngine.QueueEntry.decreaseAllDirections(15);

    /**
     * A level-1 decrease on a dark cell, queued so that neighbouring light is propagated back into
     * it.
     */
    @Unique
    private static final long BCC_CUBE_PULL_LIGHT_IN = LightEngine.QueueEntry.decreaseAllDirections(1);

    /** Stays null for worlds without a {@link CubeWorldGenerator} or while its terrain is unknown. */
    @Unique
    @Nullable
    private CubeTerrain bcc$terrain;

    /**
     * Set once the level is known not to use a CubeWorldGenerator. After that the lookup is never
     * retried and the no-terrain counter stops counting.
     */
    @Unique
    private boolean bcc$notCubeWorld;

    /**
     * Scratch position reused by every getState and edge check, so its value does not survive
     * across calls.
     */
    @Unique
    private final BlockPos.MutableBlockPos bcc$cubePos = new BlockPos.MutableBlockPos();

    /** Counters of the branches taken, logged periodically. */
    @Unique
    private int bcc$countSky;

    @Unique
    private int bcc$countDark;

    @Unique
    private int bcc$countTop;

    @Unique
    private int bcc$countNoTerrain;

    @Unique
    private long bcc$lastCountLog;

    @Inject(method = "checkNode", at = @At("HEAD"), cancellable = true)
    private void bcc$checkAlongFaceNormal(long levelPos, CallbackInfo ci) {
        // With no terrain the callback is not cancelled, so vanilla checkNode runs.
        CubeTerrain terrain = this.bcc$terrain();
        if (terrain == null) {
            if (!this.bcc$notCubeWorld) {
                this.bcc$countNoTerrain++;
                this.bcc$logCounts();
            }
            return;
        }
        int x = BlockPos.getX(levelPos);
        int y = BlockPos.getY(levelPos);
        int z = BlockPos.getZ(levelPos);
        CubeFrame frame = CubeFrame.ofBlock(x, y, z);
        if (frame == CubeFrame.UP) {
            // The top face is left to vanilla.
            this.bcc$countTop++;
            this.bcc$logCounts();
            return;
        }
        // From here on the vanilla check never runs for non-top faces, even when the section
        // stores no light and nothing further happens.
        ci.cancel();
        LayerLightSectionStorageAccessor light = (LayerLightSectionStorageAccessor) this.storage;
        if (!light.bcc$storingLightForSection(SectionPos.blockToSection(levelPos))) {
            return;
        }
        Direction normal = frame.normal();
        Direction inward = normal.getOpposite();
        BlockState state = this.getState(this.bcc$cubePos.set(x, y, z));
        // Read before any writes, because both 15 branches overwrite this cell.
        int stored = light.bcc$getStoredLevel(levelPos);
        // -1 means closed; 0 or more is the number of open cells outward to light.
        int outwardSteps = this.bcc$openToSky(terrain, levelPos, state, normal, light);
        if (outwardSteps >= 0) {
            this.bcc$countSky++;
        } else {
            this.bcc$countDark++;
        }
        this.bcc$logCounts();
        if (outwardSteps >= 0) {
            // Open to the sky: light the open cells outward of this one with 15,
            // then this cell itself.
            long removeSource = LightEngine.QueueEntry.decreaseSkipOneDirection(15, normal);
            // Both entries skip the face normal, so light spreads inward and sideways rather than
            // back out toward the sky.
            long addSource = LightEngine.QueueEntry.increaseSkipOneDirection(15, false, normal);
            long outer = levelPos;
            // Example: with outwardSteps = 3, the cells at +1, +2 and +3 along the normal become
            // 15. Only cells not already at 15 are queued.
            for (int i = 0; i < outwardSteps; i++) {
                outer = BlockPos.offset(outer, normal);
                if (light.bcc$getStoredLevel(outer) != 15) {
                    light.bcc$setStoredLevel(outer, 15);
                    this.enqueueIncrease(outer, addSource);
                }
            }
            light.bcc$setStoredLevel(levelPos, 15);
            // The decrease removes whatever the old value spread before the new 15 is propagated.
            this.enqueueDecrease(levelPos, removeSource);
            this.enqueueIncrease(levelPos, addSource);
            // Continue the 15 column inward until an occluded edge, an
            // unstored section or a cell that already holds 15.
            long upper = levelPos;
            BlockState upperState = state;
            // Bounded by BCC_RAY_LIMIT. The walk stops at a cell already at 15 because the column
            // beyond it is already lit.
            for (int i = 0; i < BCC_RAY_LIMIT; i++) {
                long lower = BlockPos.offset(upper, inward);
                if (!light.bcc$storingLightForSection(SectionPos.blockToSection(lower))
                        || light.bcc$getStoredLevel(lower) == 15) {
                    break;
                }
                BlockState lowerState = this.getState(this.bcc$cubePos.set(lower));
                if (bcc$edgeOccluded(upper, upperState, lower, lowerState, normal)) {
                    break;
                }
                light.bcc$setStoredLevel(lower, 15);
                this.enqueueIncrease(lower, addSource);
                upper = lower;
                upperState = lowerState;
            }
            return;
        }
        if (stored == 15) {
            // No longer open to the sky: clear the 15 column inward of this
            // cell and queue decreases for it.
            long removeSource = LightEngine.QueueEntry.decreaseSkipOneDirection(15, normal);
            long lower = BlockPos.offset(levelPos, inward);
            for (int i = 0;
                    i < BCC_RAY_LIMIT && light.bcc$storingLightForSection(SectionPos.blockToSection(lower))
                            && light.bcc$getStoredLevel(lower) == 15;
                    i++, lower = BlockPos.offset(lower, inward)) {
                light.bcc$setStoredLevel(lower, 0);
                this.enqueueDecrease(lower, removeSource);
            }
            light.bcc$setStoredLevel(levelPos, 0);
            // Unlike the column cells, this cell's removal runs in all directions, including along
            // the normal.
            this.enqueueDecrease(levelPos, BCC_CUBE_REMOVE_TOP_SKY_SOURCE);
        } else if (stored > 0) {
            light.bcc$setStoredLevel(levelPos, 0);
            // Light below 15 is removed at its own level, e.g. stored 7 queues
            // decreaseAllDirections(7).
            this.enqueueDecrease(levelPos, LightEngine.QueueEntry.decreaseAllDirections(stored));
        } else {
            this.enqueueDecrease(levelPos, BCC_CUBE_PULL_LIGHT_IN);
        }
    }

    /**
     * Walks from the cell along the face normal while the edges between cells
     * are not occluded. At the first unstored or unloaded section the
     * generator's terrain decides: the number of steps taken if it is open
     * there, otherwise -1. Returns -1 at an occluded edge and the step limit if
     * the walk never ends.
     */
    @Unique
    private int bcc$openToSky(CubeTerrain terrain, long levelPos, BlockState state, Direction normal,
            LayerLightSectionStorageAccessor light) {
        long current = levelPos;
        BlockState currentState = state;
        // Example: two open cells are walked, then the third outer section is unstored and the
        // terrain's depth there is negative. The result is 2, and the caller lights cells +1 and
        // +2.
        for (int i = 0; i < BCC_RAY_LIMIT; i++) {
            long outer = BlockPos.offset(current, normal);
            long outerSection = SectionPos.blockToSection(outer);
            // An unmaterialized cube counts the same as unstored light: the terrain decides.
            if (!light.bcc$storingLightForSection(outerSection) || !this.bcc$loaded(outerSection)) {
                // Beyond the loaded light data, ask the generator's terrain.
                return terrain.depthAt(BlockPos.getX(outer), BlockPos.getY(outer), BlockPos.getZ(outer)) < 0 ? i : -1;
            }
            BlockState outerState = this.getState(this.bcc$cubePos.set(outer));
            if (bcc$edgeOccluded(outer, outerState, current, currentState, normal)) {
                return -1;
            }
            current = outer;
            currentState = outerState;
        }
        // Reaching the limit counts as open, so the caller lights BCC_RAY_LIMIT cells outward.
        return BCC_RAY_LIMIT;
    }

    @Unique
    private void bcc$logCounts() {
        long now = System.currentTimeMillis();
        // Logs at most once per 10 s window, and only when a check arrives. Counters reset after
        // each log.
        if (now - this.bcc$lastCountLog < 10000L) {
            return;
        }
        this.bcc$lastCountLog = now;
        BetterCubicChunks.LOGGER.info(
                "Cube sky light checks in the last 10 s: open sky {}, dark {}, top face (vanilla) {}, terrain unknown {}",
                this.bcc$countSky, this.bcc$countDark, this.bcc$countTop, this.bcc$countNoTerrain);
        this.bcc$countSky = 0;
        this.bcc$countDark = 0;
        this.bcc$countTop = 0;
        this.bcc$countNoTerrain = 0;
    }

    @Unique
    private boolean bcc$loaded(long sectionPos) {
        if (!(this.chunkSource.getChunkForLighting(
                SectionPos.x(sectionPos), SectionPos.z(sectionPos)) instanceof ICubicColumn column)) {
            // A column that is not cubic counts as not loaded, so the terrain decides there.
            return false;
        }
        CubicColumnState state = column.bcc$state();
        if (state == null) {
            // Columns without cube state count as loaded.
            return true;
        }
        int index = state.indexOfSectionY(SectionPos.y(sectionPos));
        // The index can fall outside the column's cube range, hence the isValidIndex check.
        return state.isValidIndex(index) && state.isMaterialized(index);
    }

    /** Whether light cannot pass from the outer cell into the inner one. */
    @Unique
    private boolean bcc$edgeOccluded(long outer, BlockState outerState, long inner, BlockState innerState, Direction normal) {
        if (innerState.getLightBlock(this.chunkSource.getLevel(), this.bcc$cubePos.set(inner)) != 0) {
            return true;
        }
        // Shape occlusion is tested in the inward direction, from the outer cell into the inner
        // one.
        return this.shapeOccludes(outer, outerState, inner, innerState, normal.getOpposite());
    }

    /** The generator's terrain; null outside cube worlds or while it is unknown. */
    @Unique
    @Nullable
    private CubeTerrain bcc$terrain() {
        CubeTerrain terrain = this.bcc$terrain;
        // While the terrain is still unknown in a cube world, the lookup is retried on every call.
        // Once known, the result is cached.
        if (terrain == null && !this.bcc$notCubeWorld) {
            if (this.chunkSource.getLevel() instanceof ServerLevel server
                    && server.getChunkSource().getGenerator() instanceof CubeWorldGenerator generator) {
                terrain = generator.terrainIfKnown();
                this.bcc$terrain = terrain;
                return terrain;
            }
            // Permanent: later calls return null without asking again.
            this.bcc$notCubeWorld = true;
            return null;
        }
        return terrain;
    }
}
