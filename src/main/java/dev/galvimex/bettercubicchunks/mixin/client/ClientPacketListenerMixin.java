/*
 * Changes how the client drops light for a forgotten column and how it reads light section lists
 * in cubic dimensions. Just before the column leaves the chunk cache, the Y of each materialized
 * section is stored in bcc$forgetSections. queueLightRemoval then consumes and clears that list,
 * queuing ClientCubeHandler.forgetColumnLight for those sections in place of vanilla's removal.
 * readSectionList visits only the sections set in the data or empty masks.
 */
package dev.galvimex.bettercubicchunks.mixin.client;

import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;
import dev.galvimex.bettercubicchunks.client.ClientCubeHandler;
import dev.galvimex.bettercubicchunks.core.CubicDimensions;

import java.util.BitSet;
import java.util.Iterator;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

@Mixin(ClientPacketListener.class)
public abstract class ClientPacketListenerMixin {

    @Shadow
    private ClientLevel level;
    /**
     * Null lets vanilla's removal run. An empty array still cancels it, for a column that had no
     * cubic state.
     */
    @Unique
    @Nullable
    private int[] bcc$forgetSections;

    @Inject(method = "handleForgetLevelChunk",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientChunkCache;drop(Lnet/minecraft/world/level/ChunkPos;)V"))
    private void bcc$rememberColumnSections(ClientboundForgetLevelChunkPacket packet, org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Cleared first so that a list left from an earlier packet is never reused, including in
        // non-cubic levels.
        bcc$forgetSections = null;
        if (level == null || !CubicDimensions.isCubic(level)) return;
        final ChunkPos pos = packet.pos();
        // The false argument fetches an already loaded chunk without loading one. The lookup must
        // happen before drop removes the column.
        final var chunk = level.getChunk(pos.x, pos.z, net.minecraft.world.level.chunk.status.ChunkStatus.FULL, false);
        final var columnState = chunk == null ? null : ((ICubicColumn) chunk).bcc$state();
        if (columnState == null) {
            bcc$forgetSections = new int[0];
            return;
        }
        final java.util.BitSet materialized = columnState.materializedSections();
        final int[] ys = new int[materialized.cardinality()];
        int n = 0;
        // Maps each set bit to its section Y: materialized bits 2 and 5 give [sectionYOfIndex(2),
        // sectionYOfIndex(5)]. The n bound keeps writes inside the array.
        for (int i = materialized.nextSetBit(0); i >= 0 && n < ys.length; i = materialized.nextSetBit(i + 1)) ys[n++] = columnState.sectionYOfIndex(i);
        bcc$forgetSections = n == ys.length ? ys : java.util.Arrays.copyOf(ys, n);
    }

    @Inject(method = "queueLightRemoval", at = @At("HEAD"), cancellable = true)
    private void bcc$forgetOnlyPresentSections(ClientboundForgetLevelChunkPacket packet,
                                               org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        final int[] ys = bcc$forgetSections;
        // Null means the earlier hook recorded nothing for a cubic column, so vanilla removes the
        // light.
        if (ys == null) return;
        bcc$forgetSections = null;
        ci.cancel();
        final ChunkPos pos = packet.pos();
        final ClientLevel level = this.level;
        // The level and the Y list are held in locals, so the queued task keeps them after the
        // field is cleared.
        level.queueLightUpdate(() -> ClientCubeHandler.forgetColumnLight(level, pos, ys));
    }

    @Inject(method = "readSectionList", at = @At("HEAD"), cancellable = true)
    private void bcc$readOnlyListedSections(int x, int z, LevelLightEngine lightEngine, LightLayer lightLayer,
                                            BitSet mask, BitSet emptyMask, Iterator<byte[]> updates,
                                            org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        if (!CubicDimensions.isCubic(level)) return;
        ci.cancel();
        // Only the sections set in either mask are visited, not every section
        // index in the column range.
        final int bottom = lightEngine.getMinLightSection();
        for (int index = bcc$nextListed(mask, emptyMask, 0); index >= 0;
                index = bcc$nextListed(mask, emptyMask, index + 1)) {
            // Indices count from the engine's lowest light section: with bottom -5, index 3 is
            // section Y -2.
            final int y = bottom + index;
            DataLayer data = new DataLayer();
            // Only sections in the data mask consume an update array. Visiting indices in
            // ascending order keeps the arrays paired with their sections; empty-mask sections
            // queue an all-zero layer.
            if (mask.get(index)) {
                final byte[] bytes = updates.next();
                data = new DataLayer(java.util.Arrays.copyOf(bytes, bytes.length));
            }
            lightEngine.queueSectionData(lightLayer, SectionPos.of(x, y, z), data);
            level.setSectionDirtyWithNeighbors(x, y, z);
        }
    }

    @Unique
    private static int bcc$nextListed(BitSet mask, BitSet emptyMask, int from) {
        final int data = mask.nextSetBit(from);
        final int empty = emptyMask.nextSetBit(from);
        if (data < 0) return empty;
        if (empty < 0) return data;
        return Math.min(data, empty);
    }
}
