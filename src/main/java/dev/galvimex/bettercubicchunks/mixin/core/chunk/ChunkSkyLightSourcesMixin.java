/*
 * Adapts the per-column sky light source heights, a 16 by 16 table indexed by (z << 4) | x, to
 * cubic columns. Downward scans are limited to the range above the lowest materialized section and
 * cross sections holding only air in one step, while the getters raise their results by the
 * occlusion and ground-shade heights held in the CubicColumnState that the chunk mixin shares with
 * this object. After each changing update, the stored value is fed back into that state's
 * occlusion record. Chunks without a state keep the vanilla paths.
 */
package dev.galvimex.bettercubicchunks.mixin.core.chunk;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.galvimex.bettercubicchunks.chunk.CubicColumnState;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;
import dev.galvimex.bettercubicchunks.chunk.ISkyLightSourcesExt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.lighting.ChunkSkyLightSources;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChunkSkyLightSources.class)
public abstract class ChunkSkyLightSourcesMixin implements ISkyLightSourcesExt {

    /**
     * Set by the chunk when it enters cubic mode; while null the return-value hooks and occlusion
     * tracking pass through.
     */
    @Unique @Nullable private CubicColumnState bcc$state;

    @Override
    public void bcc$setColumnState(@Nullable CubicColumnState state) {
        this.bcc$state = state;
    }

    @Override
    @Nullable
    public CubicColumnState bcc$columnState() {
        return this.bcc$state;
    }

    /**
     * Raw stored value for local x and z (0 to 15), without the occlusion and shade raises applied
     * by getLowestSourceY. Example: x = 3, z = 2 reads index 35.
     */
    @Override
    public int bcc$loadedSourceY(int x, int z) {
        return this.get((z << 4) | x);
    }

    /**
     * Value meaning no source was found, returned whenever a scan reaches its stop.
     */
    @Shadow @Final private int minY;
    @Shadow protected abstract int get(int index);
    @Shadow protected abstract void set(int index, int value);
    /**
     * Scratch positions shared by every scan below; each method resets them before use.
     */
    @Shadow @Final private BlockPos.MutableBlockPos mutablePos1;
    @Shadow @Final private BlockPos.MutableBlockPos mutablePos2;
    @Shadow private static boolean isEdgeOccluded(BlockGetter level, BlockPos pos1, BlockState state1, BlockPos pos2, BlockState state2) { throw new AssertionError(); }

    /**
     * Cubic version of the per-column scan from the top of sectionIndex downward. If the lowest
     * materialized index lies above sectionIndex, nothing can occlude there and minY is returned
     * at once; otherwise the scan stops at that index, clamped to at least 0.
     */
    @Inject(method = "findLowestSourceY", at = @At("HEAD"), cancellable = true)
    private void bcc$scanMaterializedOnly(ChunkAccess chunk, int sectionIndex, int x, int z, CallbackInfoReturnable<Integer> cir) {
        CubicColumnState state = ((ICubicColumn) chunk).bcc$state();
        if (state == null) {
            return;
        }
        int stop = state.lowestMaterialized();
        if (stop > sectionIndex) {
            cir.setReturnValue(this.minY);
            return;
        }
        // above starts at the first block of the next section up, pos one below it. Example:
        // section Y 3 gives above at y = 64 and pos at 63, with air assumed above.
        BlockPos.MutableBlockPos above = this.mutablePos1.set(x, SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(sectionIndex) + 1), z);
        BlockPos.MutableBlockPos pos = this.mutablePos2.setWithOffset(above, Direction.DOWN);
        BlockState aboveState = Blocks.AIR.defaultBlockState();
        for (int index = sectionIndex; index >= Math.max(0, stop); index--) {
            LevelChunkSection section = chunk.getSection(index);
            // A section of only air cannot occlude, so both positions jump to its bottom and the
            // state above resets to air.
            if (section.hasOnlyAir()) {
                aboveState = Blocks.AIR.defaultBlockState();
                above.setY(SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(index)));
                pos.setY(above.getY() - 1);
                continue;
            }
            for (int y = 15; y >= 0; y--) {
                BlockState current = section.getBlockState(x, y, z);
                // On the first occluding edge the answer is the Y just above the occluding block.
                if (isEdgeOccluded(chunk, above, aboveState, pos, current)) {
                    cir.setReturnValue(above.getY());
                    return;
                }
                aboveState = current;
                above.set(pos);
                pos.move(Direction.DOWN);
            }
        }
        cir.setReturnValue(this.minY);
    }

    /**
     * After a section changes, recomputes the stored heights of the column's 256 positions from
     * the top of that section down; non-cubic chunks rebuild everything through fillFrom.
     */
    @Override
    public void bcc$sectionChanged(ChunkAccess chunk, int sectionIndex) {
        CubicColumnState state = ((ICubicColumn) chunk).bcc$state();
        if (state == null) {
            ((ChunkSkyLightSources) (Object) this).fillFrom(chunk);
            return;
        }
        LevelChunkSection[] sections = ((ICubicColumn) chunk).bcc$rawSections();
        int stop = Math.max(0, state.lowestMaterialized());
        int topY = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(sectionIndex) + 1);
        LevelChunkSection upper = sectionIndex + 1 < sections.length ? sections[sectionIndex + 1] : null;
        boolean upperAir = upper == null || upper.hasOnlyAir();
        BlockState air = Blocks.AIR.defaultBlockState();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int index = (z << 4) | x;
                int current = this.get(index);
                // A position whose source lies above this section is kept, since the change is
                // below its occluder. Example: with topY 16, a stored 40 is skipped and a stored
                // 10 is rescanned.
                if (current > topY) {
                    continue;
                }
                BlockPos.MutableBlockPos above = this.mutablePos1.set(x, topY, z);
                BlockPos.MutableBlockPos pos = this.mutablePos2.setWithOffset(above, Direction.DOWN);
                // The first edge test uses the bottom block of the section above, or air when that
                // section is past the top index or all air.
                BlockState aboveState = upperAir ? air : upper.getBlockState(x, 0, z);
                int lowest = this.minY;
                scan: for (int i = sectionIndex; i >= stop; i--) {
                    LevelChunkSection section = sections[i];
                    if (section.hasOnlyAir()) {
                        aboveState = air;
                        above.setY(SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(i)));
                        pos.setY(above.getY() - 1);
                        continue;
                    }
                    for (int y = 15; y >= 0; y--) {
                        BlockState below = section.getBlockState(x, y, z);
                        if (isEdgeOccluded(chunk, above, aboveState, pos, below)) {
                            lowest = above.getY();
                            break scan;
                        }
                        aboveState = below;
                        above.set(pos);
                        pos.move(Direction.DOWN);
                    }
                }
                // Written only when it changed, and never below minY.
                if (lowest != current) {
                    this.set(index, Math.max(lowest, this.minY));
                }
            }
        }
    }

    /**
     * Lifts the vanilla result to the column's occlusion height and then the ground shade level,
     * each ignored while Integer.MIN_VALUE. Example: original 20, occlusion 35 and no shade give
     * 35; a shade of 50 gives 50.
     */
    @ModifyReturnValue(method = "getLowestSourceY", at = @At("RETURN"))
    private int bcc$applyOcclusion(int original, int x, int z) {
        CubicColumnState state = this.bcc$state;
        if (state == null) {
            return original;
        }
        int occlusion = state.occlusionHeight(x, z);
        int result = occlusion == Integer.MIN_VALUE ? original : Math.max(original, occlusion);
        int shade = state.groundShadeY();
        return shade == Integer.MIN_VALUE ? result : Math.max(result, shade);
    }

    /**
     * Same raise for the column-wide maximum, using the state's largest occlusion height.
     */
    @ModifyReturnValue(method = "getHighestLowestSourceY", at = @At("RETURN"))
    private int bcc$applyOcclusionMax(int original) {
        CubicColumnState state = this.bcc$state;
        if (state == null) {
            return original;
        }
        int occlusion = state.maxOcclusionHeight();
        int result = occlusion == Integer.MIN_VALUE ? original : Math.max(original, occlusion);
        int shade = state.groundShadeY();
        return shade == Integer.MIN_VALUE ? result : Math.max(result, shade);
    }

    /**
     * Walks down from pos inside a cubic column until an edge occludes, returning the Y above it.
     * Levels that are not a cubic-capable chunk with a state keep vanilla behavior.
     */
    @Inject(method = "findLowestSourceBelow", at = @At("HEAD"), cancellable = true)
    private void bcc$findBelowMaterializedOnly(BlockGetter level, BlockPos pos, BlockState state, CallbackInfoReturnable<Integer> cir) {
        if (!(level instanceof ChunkAccess chunk) || !(level instanceof ICubicColumn cubic)) {
            return;
        }
        CubicColumnState columnState = cubic.bcc$state();
        if (columnState == null) {
            return;
        }
        LevelChunkSection[] sections = cubic.bcc$rawSections();
        int stop = Math.max(0, columnState.lowestMaterialized());
        int x = pos.getX();
        int z = pos.getZ();
        int localX = x & 15;
        int localZ = z & 15;
        BlockState aboveState = state;
        BlockPos.MutableBlockPos above = this.mutablePos1.set(x, pos.getY(), z);
        BlockPos.MutableBlockPos below = this.mutablePos2.set(x, pos.getY() - 1, z);
        BlockState air = Blocks.AIR.defaultBlockState();
        int minBlockY = chunk.getMinBuildHeight();
        while (below.getY() >= minBlockY) {
            int index = chunk.getSectionIndex(below.getY());
            // Below the lowest materialized index there is nothing to hit, so the scan ends with
            // minY.
            if (index < stop) {
                break;
            }
            int sectionBottom = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(index));
            LevelChunkSection section = index < sections.length ? sections[index] : null;
            // Missing, all-air or non-materialized sections are crossed in one step: a single edge
            // test against air, then both positions drop to the section's bottom.
            if (section == null || section.hasOnlyAir() || !columnState.isMaterialized(index)) {
                // Treat the whole section as air and skip to its bottom
                if (isEdgeOccluded(level, above, aboveState, below, air)) {
                    cir.setReturnValue(above.getY());
                    return;
                }
                aboveState = air;
                above.setY(sectionBottom);
                below.setY(sectionBottom - 1);
                continue;
            }
            for (int y = below.getY(); y >= sectionBottom; y--) {
                // y & 15 gives the local Y even for negative world Y; for example y = -1 maps to
                // 15.
                BlockState belowState = section.getBlockState(localX, y & 15, localZ);
                if (isEdgeOccluded(level, above, aboveState, below, belowState)) {
                    cir.setReturnValue(above.getY());
                    return;
                }
                aboveState = belowState;
                above.setY(y);
                below.setY(y - 1);
            }
        }
        cir.setReturnValue(this.minY);
    }

    /**
     * Runs only when update reported a change. A stored height above the tracked occlusion raises
     * it; a lower one asks the state for the lowest safe occlusion between the two and lowers it
     * only if that is below the current value.
     */
    @Inject(method = "update", at = @At("RETURN"))
    private void bcc$trackOcclusion(BlockGetter level, int x, int y, int z, CallbackInfoReturnable<Boolean> cir) {
        CubicColumnState state = this.bcc$state;
        if (state == null || !cir.getReturnValueZ()) {
            return;
        }
        int loadedValue = this.get((z << 4) | x);
        int current = state.occlusionHeight(x, z);
        if (loadedValue > current) {
            state.setOcclusion(x, z, loadedValue);
        } else if (loadedValue < current) {
            int lowest = state.lowestSafeOcclusion(loadedValue, current);
            if (lowest < current) {
                state.setOcclusion(x, z, lowest);
            }
        }
    }
}
