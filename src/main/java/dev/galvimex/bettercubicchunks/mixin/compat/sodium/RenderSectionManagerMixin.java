/*
 * Replaces Sodium's whole-column section bookkeeping in cubic dimensions. Adding a column walks
 * its materialized section indices, skips sections whose light is pending or that ClientCubeGate
 * holds, and calls onSectionAdded for the rest, while a tail hook records each added Y in
 * bcc$sectionsByColumn. Removing a column reads that map back, so onSectionRemoved is called only
 * for recorded Ys, and the removal hook prunes the map, dropping a column's set once it is empty.
 * Outside cubic dimensions the add and remove hooks return early and Sodium runs unchanged.
 */
package dev.galvimex.bettercubicchunks.mixin.compat.sodium;

import dev.galvimex.bettercubicchunks.chunk.CubicColumnState;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;
import dev.galvimex.bettercubicchunks.client.ClientCubeGate;
import dev.galvimex.bettercubicchunks.client.ClientCubeHandler;
import dev.galvimex.bettercubicchunks.core.CubicDimensions;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.BitSet;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sodium's RenderSectionManager.
 *
 * In a cubic dimension a column adds only its materialized sections that are neither waiting for light
 * nor held, and removes only the sections it added.
 */
@Mixin(value = RenderSectionManager.class, remap = false)
public abstract class RenderSectionManagerMixin {

    @Shadow @Final private ClientLevel level;

    /** The section Ys added to the renderer, by column. */
    @Unique private final Long2ObjectOpenHashMap<IntOpenHashSet> bcc$sectionsByColumn =
            new Long2ObjectOpenHashMap<>();

    @Shadow public abstract void onSectionAdded(int x, int y, int z);
    @Shadow public abstract void onSectionRemoved(int x, int y, int z);

    @Inject(method = "onChunkAdded", at = @At("HEAD"), cancellable = true)
    private void bcc$addOnlyPresentCubes(int x, int z, CallbackInfo ci) {
        if (!CubicDimensions.isCubic(this.level))
            return;
        // Cancelling before the null checks means a missing chunk or a column without cubic state
        // adds nothing at all, instead of falling back to Sodium's full-height add.
        ci.cancel();
        // With false, getChunk neither loads nor generates, and it yields null when no FULL chunk
        // is present.
        ChunkAccess chunk = this.level.getChunk(x, z, ChunkStatus.FULL, false);
        CubicColumnState state = chunk == null ? null : ((ICubicColumn) chunk).bcc$state();
        if (state == null)
            return;
        BitSet materialized = state.materializedSections();
        // nextSetBit visits only set bits: with bits 2 and 5 set it visits 2, then 5, then gets -1
        // and stops.
        for (int i = materialized.nextSetBit(0); i >= 0; i = materialized.nextSetBit(i + 1)) {
            int y = state.sectionYOfIndex(i);
            if (!ClientCubeHandler.isLightPending(this.level, x, y, z) && !ClientCubeGate.isHeld(this.level, x, y, z))
                onSectionAdded(x, y, z);
        }
    }

    @Inject(method = "onChunkRemoved", at = @At("HEAD"), cancellable = true)
    private void bcc$removeOnlyPresentCubes(int x, int z, CallbackInfo ci) {
        if (!CubicDimensions.isCubic(this.level))
            return;
        ci.cancel();
        // The entry is taken out before the loop, so the pruning hook run by each onSectionRemoved
        // call finds no set for this column and does nothing.
        IntOpenHashSet sections = this.bcc$sectionsByColumn.remove(ChunkPos.asLong(x, z));
        if (sections == null)
            return;
        for (int y : sections.toIntArray())
            onSectionRemoved(x, y, z);
    }

    @Inject(method = "onSectionAdded", at = @At("TAIL"))
    private void bcc$recordSection(int x, int y, int z, CallbackInfo ci) {
        if (CubicDimensions.isCubic(this.level))
            this.bcc$sectionsByColumn.computeIfAbsent(ChunkPos.asLong(x, z), c -> new IntOpenHashSet()).add(y);
    }

    @Inject(method = "onSectionRemoved", at = @At("TAIL"))
    private void bcc$forgetSection(int x, int y, int z, CallbackInfo ci) {
        long column = ChunkPos.asLong(x, z);
        IntOpenHashSet sections = this.bcc$sectionsByColumn.get(column);
        if (sections != null && sections.remove(y) && sections.isEmpty())
            this.bcc$sectionsByColumn.remove(column);
    }
}
