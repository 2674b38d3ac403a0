package dev.galvimex.bettercubicchunks.mixin.core.light;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.galvimex.bettercubicchunks.chunk.CubicColumnState;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;
import dev.galvimex.bettercubicchunks.core.CubeStatus;
import dev.galvimex.bettercubicchunks.core.CubicDimensions;
import dev.galvimex.bettercubicchunks.cube.CubeFrame;
import dev.galvimex.bettercubicchunks.cube.gravity.GravityFields;
import dev.galvimex.bettercubicchunks.mixin.core.accessor.LayerLightSectionStorageAccessor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.ChunkSkyLightSources;
import net.minecraft.world.level.lighting.LightEngine;
import net.minecraft.world.level.lighting.SkyLightEngine;
import net.minecraft.world.level.lighting.SkyLightSectionStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Client sky light in cube dimensions. The client engine relights a checked
 * cell only from the light the server sent: a cell below a sky-lit,
 * unoccluded neighbour becomes a 15 column, a 15 cell that lost that neighbour
 * clears its column, and other cells are decreased and pulled back in.
 * Propagation is kept inside sections that hold server light, and the client
 * fill on enabling light is disabled.
 */
@Mixin(SkyLightEngine.class)
public abstract class SkyLightEngineMixin extends LightEngineMixin {
    @Unique
    private static final long BCC_REMOVE_TOP_SKY_SOURCE = LightEngine.QueueEntry.decreaseAllDirections(15);

    @Unique
    private static final long BCC_PULL_LIGHT_IN = LightEngine.QueueEntry.decreaseAllDirections(1);

    /**
     * True only for a client chunk cache of a cubic level, fixed at construction.
     */
    @Unique
    private boolean bcc$serverLightOnly;

    @Unique
    private final BlockPos.MutableBlockPos bcc$pos = new BlockPos.MutableBlockPos();

    @Inject(method = "<init>(Lnet/minecraft/world/level/chunk/LightChunkGetter;Lnet/minecraft/world/level/lighting/SkyLightSectionStorage;)V", at = @At("RETURN"))
    private void bcc$detectCubicClient(LightChunkGetter chunkSource, SkyLightSectionStorage storage, CallbackInfo ci) {
        this.bcc$serverLightOnly = chunkSource.getLevel() instanceof Level level && level.isClientSide()
                && CubicDimensions.isCubic(level);
    }

    @Inject(method = "checkNode", at = @At("HEAD"), cancellable = true)
    private void bcc$relightFromStoredLight(long levelPos, CallbackInfo ci) {
        // Server engines and non-cubic clients keep vanilla behaviour.
        if (!this.bcc$serverLightOnly) {
            return;
        }
        // The vanilla check never runs on a cubic client.
        ci.cancel();
        LayerLightSectionStorageAccessor light = (LayerLightSectionStorageAccessor) this.storage;
        // Cells in sections without server light keep exactly what was sent.
        if (!this.bcc$holdsServerLight(light, SectionPos.blockToSection(levelPos))) {
            return;
        }
        // Read before any writes, since the branches below overwrite this cell.
        int stored = light.bcc$getStoredLevel(levelPos);
        BlockState state = this.getState(this.bcc$pos.set(levelPos));
        // With gravity fields this is the cube face normal, so "down" means inward toward the
        // cube.
        Direction up = this.bcc$skyDirection(levelPos);
        Direction down = up.getOpposite();
        long removeSource = LightEngine.QueueEntry.decreaseSkipOneDirection(15, up);
        long addSource = LightEngine.QueueEntry.increaseSkipOneDirection(15, false, up);
        long above = BlockPos.offset(levelPos, up);
        // The neighbour must hold server light at exactly 15, and the edge from it into this cell
        // must let light through.
        if (this.bcc$holdsSky(light, above) && !this.bcc$edgeOccluded(above, this.getState(this.bcc$pos.set(above)), levelPos, state, down)) {
            // Sky-lit and open above: this cell becomes a 15 source.
            light.bcc$setStoredLevel(levelPos, 15);
            this.enqueueDecrease(levelPos, removeSource);
            this.enqueueIncrease(levelPos, addSource);
            // Extend the 15 column downward until an occluded edge, a section
            // without server light or a cell that already holds 15.
            long upper = levelPos;
            BlockState upperState = state;
            // There is no step limit; the walk relies on reaching one of the three stop
            // conditions.
            while (true) {
                long lower = BlockPos.offset(upper, down);
                if (!this.bcc$holdsServerLight(light, SectionPos.blockToSection(lower))
                        || light.bcc$getStoredLevel(lower) == 15) {
                    break;
                }
                BlockState lowerState = this.getState(this.bcc$pos.set(lower));
                if (this.bcc$edgeOccluded(upper, upperState, lower, lowerState, down)) {
                    break;
                }
                light.bcc$setStoredLevel(lower, 15);
                this.enqueueIncrease(lower, addSource);
                upper = lower;
                upperState = lowerState;
            }
        } else if (stored == 15) {
            // No longer open to the sky: clear the 15 column below this cell
            // and queue decreases for it.
            long lower = BlockPos.offset(levelPos, down);
            // Like the fill above, there is no step limit; only consecutive 15 cells in sections
            // with server light are cleared.
            for (;
                    this.bcc$holdsServerLight(light, SectionPos.blockToSection(lower))
                            && light.bcc$getStoredLevel(lower) == 15;
                    lower = BlockPos.offset(lower, down)) {
                light.bcc$setStoredLevel(lower, 0);
                this.enqueueDecrease(lower, removeSource);
            }
            light.bcc$setStoredLevel(levelPos, 0);
            this.enqueueDecrease(levelPos, BCC_REMOVE_TOP_SKY_SOURCE);
        } else if (stored > 0) {
            light.bcc$setStoredLevel(levelPos, 0);
            this.enqueueDecrease(levelPos, LightEngine.QueueEntry.decreaseAllDirections(stored));
        } else {
            this.enqueueDecrease(levelPos, BCC_PULL_LIGHT_IN);
        }
    }

    /**
     * Whether the section stores light that came from the server: stored, not
     * waiting in the queued section data, and in a materialized cube of full
     * status (or a column without cube state).
     */
    @Unique
    private boolean bcc$holdsServerLight(LayerLightSectionStorageAccessor light, long sectionPos) {
        // Section data received but still queued counts as not held, so it is neither overwritten
        // nor propagated into.
        if (!light.bcc$storingLightForSection(sectionPos)
                || light.bcc$queuedSections().containsKey(sectionPos)) {
            return false;
        }
        // A column that is not cubic never holds server light. A cubic column without cube state
        // always does.
        if (!(this.chunkSource.getChunkForLighting(
                SectionPos.x(sectionPos), SectionPos.z(sectionPos)) instanceof ICubicColumn column)) {
            return false;
        }
        CubicColumnState state = column.bcc$state();
        if (state == null) {
            return true;
        }
        int index = state.indexOfSectionY(SectionPos.y(sectionPos));
        // The cube must be materialized and at FULL status.
        return state.isValidIndex(index) && state.isMaterialized(index)
                && state.status(index) == CubeStatus.FULL;
    }

    /** On a cubic client, propagation only enters sections that hold server light. */
    @WrapOperation(method = {"propagateIncrease", "propagateDecrease", "propagateFromEmptySections"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/lighting/SkyLightSectionStorage;storingLightForSection(J)Z"))
    private boolean bcc$propagateBetweenClientCubes(SkyLightSectionStorage storage, long sectionPos, Operation<Boolean> original) {
        // Server engines keep the vanilla storage check.
        return this.bcc$serverLightOnly
                ? this.bcc$holdsServerLight((LayerLightSectionStorageAccessor) storage, sectionPos)
                : original.call(storage, sectionPos);
    }

    @Unique
    private boolean bcc$holdsSky(LayerLightSectionStorageAccessor light, long levelPos) {
        // Only an exact 15 counts as sky.
        return this.bcc$holdsServerLight(light, SectionPos.blockToSection(levelPos))
                && light.bcc$getStoredLevel(levelPos) == 15;
    }

    /** Whether light cannot pass from the upper cell into the lower one. */
    @Unique
    private boolean bcc$edgeOccluded(long upper, BlockState upperState, long lower, BlockState lowerState, Direction down) {
        if (lowerState.getLightBlock(this.chunkSource.getLevel(), this.bcc$pos.set(lower)) != 0) {
            return true;
        }
        return this.shapeOccludes(upper, upperState, lower, lowerState, down);
    }

    /** The direction toward the sky: the cube face normal with gravity fields, otherwise up. */
    @Unique
    private Direction bcc$skyDirection(long levelPos) {
        // Without gravity fields the sky is up, even in a cube dimension.
        if (this.chunkSource.getLevel() instanceof Level level && GravityFields.of(level) != null) {
            return CubeFrame.ofBlock(BlockPos.getX(levelPos), BlockPos.getY(levelPos), BlockPos.getZ(levelPos)).normal();
        }
        return Direction.UP;
    }

    /** On a cubic client, enabling light fills no sky light above the sources. */
    @WrapOperation(method = "setLightEnabled", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/lighting/ChunkSkyLightSources;getHighestLowestSourceY()I"))
    private int bcc$noClientFill(ChunkSkyLightSources sources, Operation<Integer> original) {
        // Reporting Integer.MAX_VALUE as the lowest source height leaves the client fill with no
        // cells to fill.
        return this.bcc$serverLightOnly ? Integer.MAX_VALUE : original.call(sources);
    }
}
