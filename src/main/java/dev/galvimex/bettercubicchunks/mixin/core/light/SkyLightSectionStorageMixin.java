/*
 * Keeps a per-column sorted set of the section Ys the sky light storage holds, updated from the
 * node added and removed hooks in every level, and answers the ISparseSkyStorage queries from it.
 * In cubic levels it also takes over node removal, moving the updating map's column top bound down
 * to just above the highest section left. It also takes over light reads below that bound, so a
 * section without a layer reads from the nearest stored layer above. The hooks and the gap read
 * lock the index map while they change or walk a set.
 */
package dev.galvimex.bettercubicchunks.mixin.core.light;

import dev.galvimex.bettercubicchunks.chunk.ISparseSkyStorage;
import dev.galvimex.bettercubicchunks.core.CubicDimensions;
import dev.galvimex.bettercubicchunks.mixin.core.accessor.LayerLightSectionStorageAccessor;
import dev.galvimex.bettercubicchunks.mixin.core.accessor.SkyDataLayerStorageMapAccessor;

import it.unimi.dsi.fastutil.ints.IntBidirectionalIterator;
import it.unimi.dsi.fastutil.ints.IntRBTreeSet;
import it.unimi.dsi.fastutil.ints.IntSortedSet;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.DataLayerStorageMap;
import net.minecraft.world.level.lighting.SkyLightSectionStorage;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Indexes the stored sky light sections of each chunk column and, in cubic levels, keeps the
 * column top bounds in step with removals and reads light across unstored gaps.
 */
@Mixin(SkyLightSectionStorage.class)
public abstract class SkyLightSectionStorageMixin implements ISparseSkyStorage {
    /**
     * Column zero node to the set of stored section Ys; a set is removed as soon as it empties, so
     * a present set always holds at least one Y.
     */
    @Unique
    private final Long2ObjectOpenHashMap<IntRBTreeSet> bcc$columns = new Long2ObjectOpenHashMap<>();

    /**
     * True for levels CubicDimensions marks as cubic; fixed at construction and read by the engine
     * mixin through bcc$sparse.
     */
    @Unique
    private boolean bcc$sparse;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void bcc$detectSparseLevel(LightChunkGetter chunkSource, CallbackInfo ci) {
        this.bcc$sparse = chunkSource.getLevel() instanceof Level level && CubicDimensions.isCubic(level);
    }

    /**
     * Indexes the added section before the vanilla body runs, in every level, creating the
     * column's set on first use; a repeated Y leaves the set unchanged.
     */
    @Inject(method = "onNodeAdded", at = @At("HEAD"))
    private void bcc$indexAdded(long sectionPos, CallbackInfo ci) {
        long zero = SectionPos.getZeroNode(sectionPos);
        synchronized (this.bcc$columns) {
            IntRBTreeSet set = this.bcc$columns.get(zero);
            if (set == null) {
                set = new IntRBTreeSet();
                this.bcc$columns.put(zero, set);
            }
            set.add(SectionPos.y(sectionPos));
        }
    }

    /**
     * The index is updated in every level; only sparse levels then cancel the vanilla body and
     * adjust the top bound here.
     */
    @Inject(method = "onNodeRemoved", at = @At("HEAD"), cancellable = true)
    private void bcc$indexRemoved(long sectionPos, CallbackInfo ci) {
        long zero = SectionPos.getZeroNode(sectionPos);
        int y = SectionPos.y(sectionPos);
        boolean anyLeft = false;
        // anyLeft and highestLeft are captured inside the lock and used after it; highestLeft is
        // read only when anyLeft is true.
        int highestLeft = 0;
        synchronized (this.bcc$columns) {
            IntRBTreeSet set = this.bcc$columns.get(zero);
            if (set != null) {
                set.remove(y);
                if (set.isEmpty()) {
                    this.bcc$columns.remove(zero);
                } else {
                    anyLeft = true;
                    highestLeft = set.lastInt();
                }
            }
        }

        if (!this.bcc$sparse) {
            return;
        }
        ci.cancel();
        // If the column's top bound sat just above the removed section, move it just above the
        // highest section left, or drop it when none is left.
        Long2IntOpenHashMap tops = this.bcc$map(true).bcc$topSections();
        // E.g. a top of 8 with section 7 removed and 4 the highest left becomes 5; a top not equal
        // to y + 1 is left as it is.
        if (tops.get(zero) == y + 1) {
            if (!anyLeft) {
                tops.remove(zero);
            } else {
                tops.put(zero, highestLeft + 1);
            }
        }
    }

    /**
     * In cubic levels, a section below its column's top bound without a layer of its own reads the
     * bottom of the nearest stored layer above it, or full light if there is none.
     */
    @Inject(method = "getLightValue(JZ)I", at = @At("HEAD"), cancellable = true)
    private void bcc$readAcrossGaps(long packedPos, boolean updateAll, CallbackInfoReturnable<Integer> cir) {
        if (!this.bcc$sparse) {
            return;
        }
        long sectionPos = SectionPos.blockToSection(packedPos);
        int sectionY = SectionPos.y(sectionPos);
        long zero = SectionPos.getZeroNode(sectionPos);
        SkyDataLayerStorageMapAccessor map = this.bcc$map(updateAll);
        int top = map.bcc$topSections().get(zero);
        // A top equal to the map's current lowest Y is treated as no bound and, like any section
        // at or above the top, goes to the final return.
        if (top != map.bcc$currentLowestY() && sectionY < top) {
            DataLayerStorageMap<?> layers = (DataLayerStorageMap<?>) map;
            int x = SectionPos.sectionRelative(BlockPos.getX(packedPos));
            int z = SectionPos.sectionRelative(BlockPos.getZ(packedPos));
            DataLayer layer = layers.getLayer(sectionPos);
            if (layer != null) {
                cir.setReturnValue(layer.get(x, SectionPos.sectionRelative(BlockPos.getY(packedPos)), z));
            } else {
                // Look upward through the stored sections below the top bound for the first one
                // that has a layer.
                boolean found = false;
                synchronized (this.bcc$columns) {
                    IntRBTreeSet set = this.bcc$columns.get(zero);
                    if (set != null) {
                        int cx = SectionPos.x(sectionPos);
                        int cz = SectionPos.z(sectionPos);
                        // Starting at sectionY, nextInt yields stored Ys strictly above it in
                        // ascending order, and the walk stops at the top bound.
                        for (IntBidirectionalIterator it = set.iterator(sectionY); it.hasNext();) {
                            int above = it.nextInt();
                            if (above >= top) {
                                break;
                            }
                            DataLayer aboveLayer = layers.getLayer(SectionPos.asLong(cx, above, cz));
                            if (aboveLayer != null) {
                                // Reads the bottom row (y 0) of that layer at the same x and z,
                                // the cell directly above the gap.
                                cir.setReturnValue(aboveLayer.get(x, 0, z));
                                found = true;
                                break;
                            }
                        }
                    }
                }
                // No stored layer between the section and the bound reads as full light.
                if (!found) {
                    cir.setReturnValue(15);
                }
            }
            return;
        }
        // Outside the bound the result is 15, except 0 when reading the updating map for a section
        // whose light the accessor reports as off.
        cir.setReturnValue(updateAll && !((LayerLightSectionStorageAccessor) this).bcc$lightOnInSection(sectionPos) ? 0 : 15);
    }

    /**
     * updating selects the updating map, otherwise the visible one.
     */
    @Unique
    private SkyDataLayerStorageMapAccessor bcc$map(boolean updating) {
        LayerLightSectionStorageAccessor self = (LayerLightSectionStorageAccessor) this;
        return (SkyDataLayerStorageMapAccessor) (updating ? self.bcc$updatingSectionData() : self.bcc$visibleSectionData());
    }

    /**
     * Returns the index's own set for the column, or null when the column stores nothing.
     */
    @Override
    @Nullable
    public IntSortedSet bcc$storingSections(long zeroNode) {
        return this.bcc$columns.get(zeroNode);
    }

    /**
     * Largest stored Y at or below sectionY, or Integer.MIN_VALUE; e.g. stored {1, 4, 9} and 5
     * give 4.
     */
    @Override
    public int bcc$highestStoringAtOrBelow(long zeroNode, int sectionY) {
        IntRBTreeSet set = this.bcc$columns.get(zeroNode);
        if (set == null) {
            return Integer.MIN_VALUE;
        }
        IntBidirectionalIterator it = set.iterator(sectionY);
        return it.hasPrevious() ? it.previousInt() : Integer.MIN_VALUE;
    }

    /**
     * Smallest stored Y at or above sectionY, found by placing the iterator at sectionY - 1, or
     * Integer.MAX_VALUE; e.g. {1, 4, 9} and 5 give 9.
     */
    @Override
    public int bcc$lowestStoringAtOrAbove(long zeroNode, int sectionY) {
        IntRBTreeSet set = this.bcc$columns.get(zeroNode);
        if (set == null) {
            return Integer.MAX_VALUE;
        }
        IntBidirectionalIterator it = set.iterator(sectionY - 1);
        return it.hasNext() ? it.nextInt() : Integer.MAX_VALUE;
    }

    @Override
    public boolean bcc$sparse() {
        return this.bcc$sparse;
    }
}
