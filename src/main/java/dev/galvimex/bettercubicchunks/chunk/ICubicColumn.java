package dev.galvimex.bettercubicchunks.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jetbrains.annotations.Nullable;

/**
 * Duck-type interface exposing cubic-column state on chunks.
 */
public interface ICubicColumn {
    /** True when this chunk belongs to a cubic level. */
    boolean bcc$isCubic();

    /** The column's state, or {@code null} when there is none. */
    @Nullable
    CubicColumnState bcc$state();

    /** True when the section at {@code index} is the shared {@link EmptyCubeSection} sentinel. */
    boolean bcc$isSentinel(int index);

    /** The chunk's raw section array. */
    LevelChunkSection[] bcc$rawSections();

    /** Materializes the section at {@code index} and returns the installed section. */
    LevelChunkSection bcc$materialize(int index);

    /** Replaces this chunk's column state with {@code state}. */
    void bcc$adoptState(CubicColumnState state);

    /** Installs {@code section} into the slot at {@code index}. */
    void bcc$installSection(int index, LevelChunkSection section);

    /** Drops a pending block-entity entry at {@code pos}. */
    void bcc$dropPendingBlockEntity(BlockPos pos);

    /** Dematerializes the section at {@code index}. */
    void bcc$dematerialize(int index);

}
