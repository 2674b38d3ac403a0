package dev.galvimex.bettercubicchunks.chunk;

import net.minecraft.world.level.chunk.ChunkAccess;

import org.jetbrains.annotations.Nullable;

/**
 * Cubic extension of the sky light sources of a chunk.
 */
public interface ISkyLightSourcesExt {
    /**
     * Passing null unbinds the state, and bcc$columnState then returns null.
     */
    void bcc$setColumnState(@Nullable CubicColumnState columnState);

    /** The bound {@link CubicColumnState}, or null if none is bound. */
    @Nullable
    CubicColumnState bcc$columnState();

    void bcc$sectionChanged(ChunkAccess chunk, int sectionIndex);

    /** The lowest sky-reaching loaded source Y at the chunk-local column {@code (sectionX, sectionZ)}. */
    int bcc$loadedSourceY(int sectionX, int sectionZ);
}
