/*
 * Replaces vanilla heightmap priming and per-block updates for cubic columns, and leaves flat
 * columns to the vanilla code. Priming walks each of the 16x16 x,z columns top-down once, skipping
 * air-only sections, and fills every requested heightmap in that same pass. Updates follow the
 * vanilla rule for raising the height. When the surface block is broken, they descend instead,
 * skipping air-only sections and stopping on top of an EmptyCubeSection. Both paths write through
 * the HeightmapAccessor setHeight invoker, and each stored height is one above the topmost
 * matching block.
 */
package dev.galvimex.bettercubicchunks.mixin.core.chunk;

import dev.galvimex.bettercubicchunks.chunk.EmptyCubeSection;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Arrays;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Cubic-aware heightmaps: sections holding only air are skipped and the
 * surface is found in the cubes that actually hold blocks.
 */
@Mixin(Heightmap.class)
public abstract class HeightmapMixin {

    @Shadow @Final private ChunkAccess chunk;
    /**
     * The predicate of this heightmap's own type, which updates test states against.
     */
    @Shadow @Final private Predicate<BlockState> isOpaque;

    @Shadow public abstract int getFirstAvailable(int localX, int localZ);

    // ---- priming -------------------------------------------------------

    /** Cubic columns are primed here; the vanilla body still handles flat ones. */
    @Inject(method = "primeHeightmaps", at = @At("HEAD"), cancellable = true)
    private static void bcc$primeSparse(ChunkAccess chunk, Set<Heightmap.Types> types, CallbackInfo ci) {
        ICubicColumn column = (ICubicColumn) chunk;
        // Returning before cancel lets the vanilla body prime flat columns and empty type sets.
        if (!column.bcc$isCubic() || types.isEmpty()) return;
        ci.cancel();

        // one pass over the sections instead of one top-down walk per heightmap
        ObjectArrayList<Heightmap> maps = new ObjectArrayList<>(types.size());
        ObjectArrayList<Predicate<BlockState>> predicates = new ObjectArrayList<>(types.size());
        for (Heightmap.Types type : types) {
            // Maps and predicates share an index, so found[m] and predicates.get(m) refer to the
            // same heightmap.
            maps.add(chunk.getOrCreateHeightmapUnprimed(type));
            predicates.add(type.isOpaque());
        }

        LevelChunkSection[] sections = column.bcc$rawSections();
        int minY = chunk.getMinBuildHeight();
        int top = chunk.getHighestFilledSectionIndex();
        int mapCount = maps.size();
        boolean[] found = new boolean[mapCount];
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                Arrays.fill(found, false);
                int remaining = mapCount;
                // The descent stops early once every heightmap has its height for this x,z column.
                for (int si = top; si >= 0 && remaining > 0; si--) {
                    LevelChunkSection section = sections[si];
                    if (section.hasOnlyAir()) continue;
                    // With minY -64 and si 5, y0 is 16, so a match at local y 3 stores height 20.
                    int y0 = minY + (si << 4);
                    for (int y = 15; y >= 0 && remaining > 0; y--) {
                        BlockState state = section.getBlockState(x, y, z);
                        // Air is skipped before any predicate is tested, so no heightmap's height
                        // is set from an air block.
                        if (state.is(Blocks.AIR)) continue;
                        for (int m = 0; m < mapCount; m++) {
                            if (!found[m] && predicates.get(m).test(state)) {
                                ((HeightmapAccessor) maps.get(m)).bcc$setHeight(x, z, y0 + y + 1);
                                found[m] = true;
                                remaining--;
                            }
                        }
                    }
                }
                // A heightmap with no matching block in the column gets minY, the floor value.
                for (int m = 0; m < mapCount; m++) {
                    if (!found[m]) ((HeightmapAccessor) maps.get(m)).bcc$setHeight(x, z, minY);
                }
            }
        }
    }

    // ---- updates ---------------------------------------------------------

    @Inject(method = "update", at = @At("HEAD"), cancellable = true)
    private void bcc$updateSparse(int localX, int localY, int localZ, BlockState state,
            CallbackInfoReturnable<Boolean> cir) {
        if (!((ICubicColumn) this.chunk).bcc$isCubic()) return;
        // Setting the return value cancels the vanilla body for cubic columns.
        cir.setReturnValue(bcc$updateCubic(localX, localY, localZ, state));
    }

    /**
     * The vanilla update, except that when the surface is broken the descent
     * skips sections holding only air and stops on top of an unloaded cube.
     */
    @Unique
    private boolean bcc$updateCubic(int localX, int localY, int localZ, BlockState state) {
        ICubicColumn column = (ICubicColumn) this.chunk;
        // The stored value is one above the surface block, so the surface block sits at currentMax
        // - 1.
        int currentMax = this.getFirstAvailable(localX, localZ);
        // Changes two or more blocks below the surface cannot move it: with currentMax 70, localY
        // 68 returns false.
        if (localY <= currentMax - 2) return false;

        if (this.isOpaque.test(state)) {
            // An opaque block one below currentMax is already the surface, so it falls through to
            // false.
            if (localY >= currentMax) {
                ((HeightmapAccessor) this).bcc$setHeight(localX, localZ, localY + 1);
                return true;
            }
        } else if (currentMax - 1 == localY) {
            // the old surface was broken
            LevelChunkSection[] sections = column.bcc$rawSections();
            int minY = this.chunk.getMinBuildHeight();
            // y is lowered both by the inner scan and by the jumps past air-only sections.
            for (int y = localY - 1; y >= minY; ) {
                int sectionIndex = this.chunk.getSectionIndex(y);
                LevelChunkSection section = sections[sectionIndex];
                int sectionBase = SectionPos.sectionToBlockCoord(this.chunk.getSectionYFromSectionIndex(sectionIndex));
                if (section instanceof EmptyCubeSection) {
                    // an unloaded cube: stop on top of it instead of guessing what it holds
                    ((HeightmapAccessor) this).bcc$setHeight(localX, localZ, y + 1);
                    return true;
                }
                if (section.hasOnlyAir()) {
                    // Jumps to the top block of the section below: with sectionBase 32, y becomes
                    // 31.
                    y = sectionBase - 1;
                    continue;
                }
                for (; y >= sectionBase; y--) {
                    // y & 15 gives the local y inside the section, and this also holds for
                    // negative y, since -1 & 15 is 15.
                    if (this.isOpaque.test(section.getBlockState(localX, y & 15, localZ))) {
                        ((HeightmapAccessor) this).bcc$setHeight(localX, localZ, y + 1);
                        return true;
                    }
                }
            }
            // the whole column is air
            ((HeightmapAccessor) this).bcc$setHeight(localX, localZ, minY);
            return true;
        }
        // A non-opaque change that is not at the surface block leaves the heightmap as it is.
        return false;
    }
}
