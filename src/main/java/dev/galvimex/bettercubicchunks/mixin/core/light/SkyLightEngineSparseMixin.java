/*
 * Takes over sky light source placement and empty-section propagation in cubic levels, walking
 * only the section Ys that the storage's per-column index reports as stored. Each handler hands
 * control back to vanilla when the storage reported the level as non-sparse, and otherwise cancels
 * the vanilla body. The walks read and write stored levels through the storage accessor and push
 * entries onto the inherited increase and decrease queues. Writes are clamped to bcc$topFaceFloor
 * when the level has gravity fields. Missing neighbour chunks are read through the accessor's
 * empty sources object, so the walks never see null.
 */
package dev.galvimex.bettercubicchunks.mixin.core.light;

import dev.galvimex.bettercubicchunks.chunk.ISparseSkyStorage;
import dev.galvimex.bettercubicchunks.cube.gravity.GravityFields;
import dev.galvimex.bettercubicchunks.mixin.core.accessor.LayerLightSectionStorageAccessor;
import dev.galvimex.bettercubicchunks.mixin.core.accessor.SkyDataLayerStorageMapAccessor;
import dev.galvimex.bettercubicchunks.mixin.core.accessor.SkyLightEngineAccessor;

import it.unimi.dsi.fastutil.ints.IntBidirectionalIterator;
import it.unimi.dsi.fastutil.ints.IntSortedSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.ChunkSkyLightSources;
import net.minecraft.world.level.lighting.LightEngine;
import net.minecraft.world.level.lighting.SkyLightEngine;
import net.minecraft.world.level.lighting.SkyLightSectionStorage;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces SkyLightEngine's sky source propagation with a sparse traversal that only visits the
 * sections a column actually stores. Non-sparse levels fall through to vanilla.
 */
@Mixin(SkyLightEngine.class)
public abstract class SkyLightEngineSparseMixin extends LightEngineMixin {
    /**
     * Queue entries for sky sources set or cleared by the sparse column walks.
     */
    @Unique
    private static final long BCC$SPARSE_REMOVE_TOP_SKY_SOURCE = LightEngine.QueueEntry.decreaseAllDirections(15);

    /**
     * Used for each cleared source below the top one in removeSourcesBelow: a level-15 decrease
     * that skips the upward direction, while the top cleared position gets the all-directions
     * entry above.
     */
    @Unique
    private static final long BCC$SPARSE_REMOVE_SKY_SOURCE =
            LightEngine.QueueEntry.decreaseSkipOneDirection(15, Direction.UP);

    /**
     * Queued by addSourcesAbove for new sources: a level-15 increase that skips the upward
     * direction.
     */
    @Unique
    private static final long BCC$SPARSE_ADD_SKY_SOURCE =
            LightEngine.QueueEntry.increaseSkipOneDirection(15, false, Direction.UP);

    /**
     * Copied once from the storage's ISparseSkyStorage flag when the engine is built; while false
     * every handler here returns without cancelling, so the vanilla body runs.
     */
    @Unique
    private boolean bcc$sparse;

    /**
     * Read by setLightEnabled: when true the highest source is taken as Integer.MAX_VALUE, which
     * pushes the first section Y to fill beyond every stored one.
     */
    @Unique
    private boolean bcc$clientLevel;

    /**
     * Set on the first bcc$topFaceFloor call; until then bcc$cubeWorld has not been computed.
     */
    @Unique
    private boolean bcc$cubeWorldResolved;

    /**
     * Cached result: true when the level has gravity fields, which gives every column a finite
     * floor.
     */
    @Unique
    private boolean bcc$cubeWorld;

    /**
     * Runs after the vanilla constructor, so the storage passed in is already built and its sparse
     * flag, fixed in its own constructor, can be read; the cast requires the storage to carry the
     * ISparseSkyStorage mixin.
     */
    @Inject(method = "<init>(Lnet/minecraft/world/level/chunk/LightChunkGetter;Lnet/minecraft/world/level/lighting/SkyLightSectionStorage;)V", at = @At("RETURN"))
    private void bcc$detectSparseLevel(LightChunkGetter chunkSource, SkyLightSectionStorage storage, CallbackInfo ci) {
        this.bcc$sparse = ((ISparseSkyStorage) storage).bcc$sparse();
        // Client levels do not fill sections above the sky sources in setLightEnabled.
        this.bcc$clientLevel = chunkSource.getLevel() instanceof Level level && level.isClientSide();
    }

    /**
     * Walks upward from start through the column's stored sections, setting each position to 15
     * until one already at 15 is met; unstored gaps between sections are skipped entirely.
     */
    @Inject(method = "addSourcesAbove", at = @At("HEAD"), cancellable = true)
    private void bcc$addSourcesAboveSparse(int x, int z, int maxY, int bottomSectionY, CallbackInfo ci) {
        if (!this.bcc$sparse) {
            return;
        }
        ci.cancel();

        int sectionX = SectionPos.blockToSectionCoord(x);
        int sectionZ = SectionPos.blockToSectionCoord(z);
        IntSortedSet sections = this.bcc$sections(sectionX, sectionZ);
        if (sections == null) {
            return;
        }

        SkyLightEngineAccessor self = (SkyLightEngineAccessor) this;
        // Highest of the four horizontal neighbours' lowest source Ys, with Integer.MIN_VALUE
        // passed as the fallback; a position below it has at least one neighbour that is not a
        // source at that height, so light must be pushed sideways.
        int neighbourLowest = Math.max(
                Math.max(self.bcc$getLowestSourceY(x - 1, z, Integer.MIN_VALUE), self.bcc$getLowestSourceY(x + 1, z, Integer.MIN_VALUE)),
                Math.max(self.bcc$getLowestSourceY(x, z - 1, Integer.MIN_VALUE), self.bcc$getLowestSourceY(x, z + 1, Integer.MIN_VALUE)));
        // Start is the highest of maxY, bottomSectionY and the column floor; e.g. maxY 20,
        // bottomSectionY -64 and floor 30 give 30.
        int start = Math.max(Math.max(maxY, bottomSectionY), this.bcc$topFaceFloor(x, z));

        LayerLightSectionStorageAccessor storage = this.bcc$storage();
        // tailSet keeps the stored section Ys at or above start's section, in ascending order.
        for (IntBidirectionalIterator it =
                sections.tailSet(SectionPos.blockToSectionCoord(start)).iterator(); it.hasNext();) {
            int sectionBottom = SectionPos.sectionToBlockCoord(it.nextInt());
            int sectionTop = sectionBottom + 15;
            // Only the first visited section can begin mid-section; later ones start at their
            // bottom, as they lie wholly above start.
            for (int y = Math.max(sectionBottom, start); y <= sectionTop; y++) {
                long pos = BlockPos.asLong(x, y, z);
                if (storage.bcc$getStoredLevel(pos) == 15) {
                    // Stop at the first position already at full sky light.
                    return;
                }
                storage.bcc$setStoredLevel(pos, 15);
                // Enqueue only where light can still spread: at maxY itself, or below the highest
                // neighbour source. E.g. maxY 20 and neighbourLowest 24 queue 20 to 23 and just
                // set 24 and up.
                if (y < neighbourLowest || y == maxY) {
                    this.enqueueIncrease(pos, BCC$SPARSE_ADD_SKY_SOURCE);
                }
            }
        }
    }

    /**
     * Clears full-light positions downward from minY - 1 through stored sections until a position
     * not at 15, the floor, or the last stored section is reached.
     */
    @Inject(method = "removeSourcesBelow", at = @At("HEAD"), cancellable = true)
    private void bcc$removeSourcesBelowSparse(int x, int z, int minY, int bottomSectionY, CallbackInfo ci) {
        if (!this.bcc$sparse) {
            return;
        }
        ci.cancel();

        // Nothing lies below when minY is already at or under bottomSectionY, but the vanilla body
        // stays cancelled.
        if (minY <= bottomSectionY) {
            return;
        }
        int sectionX = SectionPos.blockToSectionCoord(x);
        int sectionZ = SectionPos.blockToSectionCoord(z);
        IntSortedSet sections = this.bcc$sections(sectionX, sectionZ);
        if (sections == null) {
            return;
        }

        int startY = minY - 1;
        int floor = this.bcc$topFaceFloor(x, z);
        LayerLightSectionStorageAccessor storage = this.bcc$storage();
        // Placed at startY's section Y, previousInt yields the largest stored section Y at or
        // below it, then each lower one; e.g. minY 40 gives startY 39 in section 2, walked from 39
        // down to 32.
        for (IntBidirectionalIterator it =
                sections.iterator(SectionPos.blockToSectionCoord(startY)); it.hasPrevious();) {
            int sectionBottom = SectionPos.sectionToBlockCoord(it.previousInt());
            int sectionTop = sectionBottom + 15;
            for (int y = Math.min(sectionTop, startY); y >= Math.max(sectionBottom, floor); y--) {
                long pos = BlockPos.asLong(x, y, z);
                if (storage.bcc$getStoredLevel(pos) != 15) {
                    // Stop at the first position that is not at full sky light.
                    return;
                }
                storage.bcc$setStoredLevel(pos, 0);
                // Only the position at minY - 1 gets the all-directions decrease; every lower one
                // gets the entry that skips UP.
                this.enqueueDecrease(pos, y == minY - 1 ? BCC$SPARSE_REMOVE_TOP_SKY_SOURCE : BCC$SPARSE_REMOVE_SKY_SOURCE);
            }
            // Sections come in descending order, so once this one reaches under the floor every
            // remaining one lies entirely below it.
            if (sectionBottom < floor) {
                return;
            }
        }
    }

    /**
     * Counts the empty sections directly below a position on the bottom layer of its section and
     * on a horizontal section edge; any other position gets 0. setReturnValue also cancels the
     * vanilla body.
     */
    @Inject(method = "countEmptySectionsBelowIfAtBorder", at = @At("HEAD"), cancellable = true)
    private void bcc$countEmptySectionsBelowSparse(long packedPos, CallbackInfoReturnable<Integer> cir) {
        if (!this.bcc$sparse) {
            return;
        }

        int y = BlockPos.getY(packedPos);
        if (SectionPos.sectionRelative(y) != 0) {
            cir.setReturnValue(0);
            return;
        }
        int x = BlockPos.getX(packedPos);
        int z = BlockPos.getZ(packedPos);
        int rx = SectionPos.sectionRelative(x);
        int rz = SectionPos.sectionRelative(z);
        // Returns 0 only when both x and z are interior; an edge in either axis counts as a
        // border.
        if (rx != 0 && rx != 15 && rz != 0 && rz != 15) {
            cir.setReturnValue(0);
            return;
        }

        int sectionY = SectionPos.blockToSectionCoord(y);
        // Find the nearest section below that stores data in this column: every section strictly
        // between it and this one is empty. Without one, count down to the map's current lowest Y.
        long zero = SectionPos.getZeroNode(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z));
        int below = ((ISparseSkyStorage) this.storage).bcc$highestStoringAtOrBelow(zero, sectionY - 1);
        if (below != Integer.MIN_VALUE) {
            // E.g. sectionY 5 with the nearest stored section at 2 returns 2, for sections 3 and
            // 4; a stored section at 4 returns 0.
            cir.setReturnValue(sectionY - 1 - below);
            return;
        }
        // With no stored section below, every section down to the updating map's current lowest Y
        // counts as empty, never fewer than 0; e.g. sectionY 5 and lowest -4 give 9, sections -4
        // to 4.
        int lowest = ((SkyDataLayerStorageMapAccessor) this.bcc$storage().bcc$updatingSectionData()).bcc$currentLowestY();
        cir.setReturnValue(Math.max(0, sectionY - lowest));
    }

    /**
     * Writes level, or 0, into each stored section inside the empty span below the position, from
     * each section's top down to the floor, queueing the matching increase or decrease that skips
     * the direction back toward the source.
     */
    @Inject(method = "propagateFromEmptySections", at = @At("HEAD"), cancellable = true)
    private void bcc$propagateFromEmptySectionsSparse(
            long packedPos, Direction direction, int level, boolean shouldIncrease, int emptySections, CallbackInfo ci) {
        if (!this.bcc$sparse) {
            return;
        }
        ci.cancel();

        // No empty sections means nothing to write.
        if (emptySections == 0) {
            return;
        }
        int blockX = BlockPos.getX(packedPos);
        int blockZ = BlockPos.getZ(packedPos);
        // A step that crossed no horizontal section edge, as the accessor decides, is left alone.
        if (!SkyLightEngineAccessor.bcc$crossedSectionEdge(direction, SectionPos.sectionRelative(blockX), SectionPos.sectionRelative(blockZ))) {
            return;
        }

        // The span holds emptySections section Ys ending just below the position's section: a
        // position in section 6 with 3 empty sections covers 5, 4 and 3.
        int topSectionY = SectionPos.blockToSectionCoord(BlockPos.getY(packedPos)) - 1;
        int lowestSectionY = topSectionY - emptySections + 1;
        IntSortedSet sections = this.bcc$sections(SectionPos.blockToSectionCoord(blockX), SectionPos.blockToSectionCoord(blockZ));
        if (sections == null) {
            return;
        }

        LayerLightSectionStorageAccessor storage = this.bcc$storage();
        int floor = this.bcc$topFaceFloor(blockX, blockZ);
        // Walk the column's stored sections downward, stopping below the empty span or the
        // top-face floor.
        for (IntBidirectionalIterator it = sections.iterator(topSectionY); it.hasPrevious();) {
            int sectionY = it.previousInt();
            if (sectionY < lowestSectionY) {
                break;
            }
            int sectionBottom = SectionPos.sectionToBlockCoord(sectionY);
            // A section whose top is under the floor ends the walk, since every later one is lower
            // still.
            if (sectionBottom + 15 < floor) {
                break;
            }
            for (int offset = 15; offset >= 0; offset--) {
                int y = sectionBottom + offset;
                if (y < floor) {
                    break;
                }
                long pos = BlockPos.asLong(blockX, y, blockZ);
                if (shouldIncrease) {
                    storage.bcc$setStoredLevel(pos, level);
                    // Levels of 1 or 0 are written but not queued, as they cannot light any
                    // further neighbour.
                    if (level > 1) {
                        this.enqueueIncrease(pos, LightEngine.QueueEntry.increaseSkipOneDirection(level, true, direction.getOpposite()));
                    }
                } else {
                    storage.bcc$setStoredLevel(pos, 0);
                    this.enqueueDecrease(pos, LightEngine.QueueEntry.decreaseSkipOneDirection(level, direction.getOpposite()));
                }
            }
        }
    }

    /**
     * Sets the column's light-enabled flag and, when enabling, fills with 15 each stored section
     * lying entirely at or above the chunk's highest lowest source whose layer is still empty.
     */
    @Inject(method = "setLightEnabled", at = @At("HEAD"), cancellable = true)
    private void bcc$setLightEnabledSparse(ChunkPos chunkPos, boolean lightEnabled, CallbackInfo ci) {
        if (!this.bcc$sparse) {
            return;
        }
        ci.cancel();

        long zero = SectionPos.getZeroNode(chunkPos.x, chunkPos.z);
        LayerLightSectionStorageAccessor storage = this.bcc$storage();
        storage.bcc$setLightEnabled(zero, lightEnabled);
        if (!lightEnabled) {
            return;
        }

        // Fill the stored, still empty sections lying entirely above the chunk's highest sky
        // source with full light.
        int highest = this.bcc$clientLevel ? Integer.MAX_VALUE : this.bcc$sourcesOf(chunkPos.x, chunkPos.z).getHighestLowestSourceY();
        // E.g. highest 70 gives maxBlockY 69 in section 4, so filling starts at section 5 (block
        // 80); highest 64 starts it at section 4, which begins exactly at 64.
        int maxBlockY = highest - 1;
        int minSectionY = SectionPos.blockToSectionCoord(maxBlockY) + 1;

        IntSortedSet sections = ((ISparseSkyStorage) this.storage).bcc$storingSections(zero);
        if (sections == null) {
            return;
        }
        for (IntBidirectionalIterator it = sections.tailSet(minSectionY).iterator(); it.hasNext();) {
            DataLayer layer = storage.bcc$getDataLayerToWrite(SectionPos.asLong(chunkPos.x, it.nextInt(), chunkPos.z));
            // Layers that already hold light, or that the accessor returns as null, are left
            // untouched.
            if (layer != null && layer.isEmpty()) {
                layer.fill(15);
            }
        }
    }

    /**
     * Marks the column lit and seeds sky sources section by section from the top, setting
     * positions at or above each cell's lowest source to 15 and queueing only those that pass
     * light down or toward a lower neighbour.
     */
    @Inject(method = "propagateLightSources", at = @At("HEAD"), cancellable = true)
    private void bcc$propagateLightSourcesSparse(ChunkPos chunkPos, CallbackInfo ci) {
        if (!this.bcc$sparse) {
            return;
        }
        ci.cancel();

        long zero = SectionPos.getZeroNode(chunkPos.x, chunkPos.z);
        LayerLightSectionStorageAccessor storage = this.bcc$storage();
        storage.bcc$setLightEnabled(zero, true);

        // The neighbour chunks are read because cells on a chunk edge compare against the adjacent
        // chunk's facing edge cell.
        ChunkSkyLightSources own = this.bcc$sourcesOf(chunkPos.x, chunkPos.z);
        ChunkSkyLightSources north = this.bcc$sourcesOf(chunkPos.x, chunkPos.z - 1);
        ChunkSkyLightSources south = this.bcc$sourcesOf(chunkPos.x, chunkPos.z + 1);
        ChunkSkyLightSources west = this.bcc$sourcesOf(chunkPos.x - 1, chunkPos.z);
        ChunkSkyLightSources east = this.bcc$sourcesOf(chunkPos.x + 1, chunkPos.z);
        int baseX = SectionPos.sectionToBlockCoord(chunkPos.x);
        int baseZ = SectionPos.sectionToBlockCoord(chunkPos.z);

        IntSortedSet sections = ((ISparseSkyStorage) this.storage).bcc$storingSections(zero);
        if (sections == null) {
            return;
        }
        // Walk the stored sections top-down and stop after the first written section below which
        // no column has a sky source.
        int[] stored = sections.toIntArray();
        // toIntArray yields the stored Ys in ascending order, so counting i down walks from the
        // highest section.
        for (int i = stored.length - 1; i >= 0; i--) {
            int sectionY = stored[i];
            DataLayer layer = storage.bcc$getDataLayerToWrite(SectionPos.asLong(chunkPos.x, sectionY, chunkPos.z));
            // A section without a writable layer is skipped and does not end the walk.
            if (layer == null) {
                continue;
            }
            int bottom = SectionPos.sectionToBlockCoord(sectionY);
            int top = bottom + 15;
            boolean anySourceBelow = false;
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    int lowest = own.getLowestSourceY(x, z);
                    // A cell whose lowest source lies above this section has no source here.
                    if (lowest > top) {
                        continue;
                    }
                    int lowestNorth = z == 0 ? north.getLowestSourceY(x, 15) : own.getLowestSourceY(x, z - 1);
                    int lowestSouth = z == 15 ? south.getLowestSourceY(x, 0) : own.getLowestSourceY(x, z + 1);
                    int lowestWest = x == 0 ? west.getLowestSourceY(15, z) : own.getLowestSourceY(x - 1, z);
                    int lowestEast = x == 15 ? east.getLowestSourceY(0, z) : own.getLowestSourceY(x + 1, z);
                    int highestNeighbour = Math.max(Math.max(lowestNorth, lowestSouth), Math.max(lowestWest, lowestEast));
                    int floor = this.bcc$topFaceFloor(baseX + x, baseZ + z);
                    // Writes run from the section top down to the highest of the section bottom,
                    // the cell's lowest source and its floor.
                    for (int y = top; y >= Math.max(Math.max(bottom, lowest), floor); y--) {
                        layer.set(x, SectionPos.sectionRelative(y), z, 15);
                        // Queues the lowest source, which spreads down, and each position below a
                        // neighbour's lowest source, flagged per direction; e.g. lowest 10 and
                        // lowestNorth 14 queue y 10 to 13 toward north, and 10 also down.
                        if (y == lowest || y < highestNeighbour) {
                            this.enqueueIncrease(
                                    BlockPos.asLong(baseX + x, y, baseZ + z),
                                    LightEngine.QueueEntry.increaseSkySourceInDirections(y == lowest, y < lowestNorth, y < lowestSouth, y < lowestWest, y < lowestEast));
                        }
                    }
                    if (lowest < bottom) {
                        anySourceBelow = true;
                    }
                }
            }
            // When no cell in this section has its lowest source under the section bottom, lower
            // sections hold no source and the walk ends.
            if (!anySourceBelow) {
                return;
            }
        }
    }

    /**
     * Lowest Y the sparse walks visit in this column: in worlds with gravity fields it is the larger
     * of |x| and |z|, elsewhere there is no floor.
     */
    @Unique
    private int bcc$topFaceFloor(int x, int z) {
        // Resolved once: the level counts as a cube world when GravityFields.of returns non-null;
        // e.g. x -20 and z 7 then give a floor of 20.
        if (!this.bcc$cubeWorldResolved) {
            this.bcc$cubeWorld = this.chunkSource.getLevel() instanceof Level level && GravityFields.of(level) != null;
            this.bcc$cubeWorldResolved = true;
        }
        return this.bcc$cubeWorld ? Math.max(Math.abs(x), Math.abs(z)) : Integer.MIN_VALUE;
    }

    /**
     * Missing chunks resolve to the accessor's empty sources object, so callers read no null.
     */
    @Unique
    private ChunkSkyLightSources bcc$sourcesOf(int chunkX, int chunkZ) {
        SkyLightEngineAccessor self = (SkyLightEngineAccessor) this;
        ChunkSkyLightSources sources = self.bcc$getChunkSources(chunkX, chunkZ);
        return sources != null ? sources : self.bcc$emptyChunkSources();
    }

    /**
     * Stored section Ys of the chunk column, or null if it stores none.
     */
    @Unique
    @Nullable
    private IntSortedSet bcc$sections(int chunkX, int chunkZ) {
        return ((ISparseSkyStorage) this.storage).bcc$storingSections(SectionPos.getZeroNode(chunkX, chunkZ));
    }

    @Unique
    private LayerLightSectionStorageAccessor bcc$storage() {
        return (LayerLightSectionStorageAccessor) this.storage;
    }
}
