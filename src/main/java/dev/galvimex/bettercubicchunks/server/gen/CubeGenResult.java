/*
 * Collects what one generation step produced for a section range as a list of per-column deltas.
 * Each capture call reads one CubeScratchChunk's window and turns it into a ColumnDelta. A section
 * becomes either a whole-section Replace or a Diff of changed positions paired with their final
 * states. Block entities, entities, ticks and post-processing lists go into the same delta.
 * Non-empty deltas are appended to deltas, and droppedWrites adds up across every capture.
 */
package dev.galvimex.bettercubicchunks.server.gen;

import dev.galvimex.bettercubicchunks.core.CubeStatus;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.ProtoChunkTicks;
import net.minecraft.world.ticks.SavedTick;

import org.jetbrains.annotations.Nullable;

/**
 * Output of one generation step for one column cube: per-column deltas of sections (full replaces
 * or block-level diffs), block entities, entities, ticks and post-processing.
 */
public final class CubeGenResult {
    public final long columnKey;
    /**
     * The section range this result covers is [{@code sectionY}, {@code maxSectionY}]; a single cube
     * has {@code sectionY == maxSectionY} via {@link #CubeGenResult(long, int, CubeStatus)}.
     */
    public final int sectionY;
    public final int maxSectionY;
    public final CubeStatus target;
    /**
     * Holds only non-empty deltas, in the order capture was called.
     */
    public final List<ColumnDelta> deltas = new ArrayList<>();
    public boolean spawnedOriginalMobs;
    /**
     * Sum of scratch.droppedWrites() over all captures, including those whose delta was empty and
     * not recorded.
     */
    public int droppedWrites;
    public long generationNanos;

    public CubeGenResult(long columnKey, int sectionY, CubeStatus target) {
        this(columnKey, sectionY, sectionY, target);
    }

    public CubeGenResult(long columnKey, int minSectionY, int maxSectionY, CubeStatus target) {
        this.columnKey = columnKey;
        this.sectionY = minSectionY;
        this.maxSectionY = maxSectionY;
        this.target = target;
    }

    /**
     * Sealed, so consumers can switch exhaustively over Replace and Diff.
     */
    public sealed interface SectionDelta permits Replace, Diff {
    }

    /**
     * Holds whatever overlaySection returned for the index, which may be null.
     */
    public record Replace(@Nullable LevelChunkSection section) implements SectionDelta {
    }

    /**
     * positions.get(i) pairs with states[i]; each short packs section-relative x, y, z as decoded
     * by SectionPos.sectionRelativeX/Y/Z.
     */
    public record Diff(ShortList positions, BlockState[] states) implements SectionDelta {
    }

    public static final class ColumnDelta {
        public final long columnKey;
        /**
         * Keyed by the scratch's section index from windowMinIndex to windowMaxIndex;
         * postProcessing uses the same keys.
         */
        public final Int2ObjectMap<SectionDelta> sections = new Int2ObjectOpenHashMap<>();
        public final List<CompoundTag> blockEntities = new ArrayList<>();
        public final List<CompoundTag> entities = new ArrayList<>();
        public final List<SavedTick<Block>> blockTicks = new ArrayList<>();
        public final List<SavedTick<Fluid>> fluidTicks = new ArrayList<>();
        public final Int2ObjectMap<ShortList> postProcessing = new Int2ObjectOpenHashMap<>();

        public ColumnDelta(long columnKey) {
            this.columnKey = columnKey;
        }

        /**
         * capture uses this to decide whether the delta is recorded in deltas.
         */
        public boolean isEmpty() {
            return this.sections.isEmpty() && this.blockEntities.isEmpty() && this.entities.isEmpty()
                    && this.blockTicks.isEmpty() && this.fluidTicks.isEmpty() && this.postProcessing.isEmpty();
        }
    }

    /**
     * Passes minimal as false, so with replaceCenter every window section gets a Replace, changed
     * or not.
     */
    public ColumnDelta capture(CubeScratchChunk scratch, boolean replaceCenter, RegistryAccess registries) {
        return this.capture(scratch, replaceCenter, false, registries);
    }

    /**
     * Captures the scratch chunk's window into a column delta and records it if it is not empty.
     *
     * @param replaceCenter emit whole-section replaces instead of block-level diffs
     * @param minimal       with {@code replaceCenter}, replace only sections that have changes
     */
    public ColumnDelta capture(CubeScratchChunk scratch, boolean replaceCenter, boolean minimal, RegistryAccess registries) {
        final ColumnDelta delta = new ColumnDelta(scratch.getPos().toLong());
        final int minIndex = scratch.windowMinIndex();
        final int maxIndex = scratch.windowMaxIndex();
        for (int index = minIndex; index <= maxIndex; index++) {
            if (replaceCenter) {
                // Example: window indices 3..5, replaceCenter true, minimal false gives three
                // Replace entries; with minimal true and only index 4 changed, only index 4 gets
                // one.
                if (!minimal || scratch.hasChanges(index)) {
                    delta.sections.put(index, new Replace(scratch.overlaySection(index)));
                }
            } else if (scratch.hasChanges(index)) {
                final ShortList positions = scratch.changedPositions(index);
                final LevelChunkSection overlay = scratch.overlaySection(index);
                final BlockState[] states = new BlockState[positions.size()];
                for (int i = 0; i < states.length; i++) {
                    final short packed = positions.getShort(i);
                    final int x = SectionPos.sectionRelativeX(packed);
                    final int y = SectionPos.sectionRelativeY(packed);
                    final int z = SectionPos.sectionRelativeZ(packed);
                    // When the overlay section is null, every changed position is recorded as air.
                    states[i] = overlay == null ? Blocks.AIR.defaultBlockState() : overlay.getBlockState(x, y, z);
                }
                delta.sections.put(index, new Diff(positions, states));
            }

            // Read in both replace and diff modes; the scratch's list object itself is stored, not
            // a copy.
            final ShortList post = scratch.getPostProcessing()[index];
            if (post != null && !post.isEmpty()) {
                delta.postProcessing.put(index, post);
            }
        }

        // Block entities inside the window; pending NBT only where no live block entity exists.
        for (Map.Entry<BlockPos, BlockEntity> entry : scratch.getBlockEntities().entrySet()) {
            if (scratch.inWindowY(entry.getKey().getY())) {
                // Live block entities are serialized with full metadata.
                delta.blockEntities.add(entry.getValue().saveWithFullMetadata(registries));
            }
        }
        for (Map.Entry<BlockPos, CompoundTag> entry : scratch.getBlockEntityNbts().entrySet()) {
            // Pending NBT is skipped where a live block entity exists, so one position yields at
            // most one tag from these two loops.
            if (scratch.inWindowY(entry.getKey().getY()) && !scratch.getBlockEntities().containsKey(entry.getKey())) {
                delta.blockEntities.add(entry.getValue());
            }
        }

        // Takes every entity the scratch holds, with no window filter.
        delta.entities.addAll(scratch.getEntities());

        // Ticks are copied only when the containers are ProtoChunkTicks; any other container type
        // contributes none.
        if (scratch.getBlockTicks() instanceof ProtoChunkTicks<Block> blockTicks) {
            delta.blockTicks.addAll(blockTicks.scheduledTicks());
        }
        if (scratch.getFluidTicks() instanceof ProtoChunkTicks<Fluid> fluidTicks) {
            delta.fluidTicks.addAll(fluidTicks.scheduledTicks());
        }

        // Counted before the empty check, so dropped writes are kept even when the delta is
        // discarded.
        this.droppedWrites += scratch.droppedWrites();
        if (!delta.isEmpty()) {
            this.deltas.add(delta);
        }
        // Returned even when it was empty and not added to deltas.
        return delta;
    }
}
