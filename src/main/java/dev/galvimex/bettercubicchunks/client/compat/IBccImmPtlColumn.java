package dev.galvimex.bettercubicchunks.client.compat;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

/**
 * Access to a client column's render sections and their base cube Y.
 */
public interface IBccImmPtlColumn {

    /** The column's render sections. */
    SectionRenderDispatcher.RenderSection[] bcc$sections();

    /**
     * Base cube Y of the column's render sections.
     */
    int bcc$base();

    /**
     * Sets the base cube Y.
     */
    void bcc$setBase(int base);

    /** Marks the section with the given key. */
    void bcc$mark(long key);
}
