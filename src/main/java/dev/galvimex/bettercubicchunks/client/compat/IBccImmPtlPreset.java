package dev.galvimex.bettercubicchunks.client.compat;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

/**
 * Access to a preset's render-section data array and its current base.
 */
public interface IBccImmPtlPreset {
    SectionRenderDispatcher.RenderSection[] bcc$data();
    /**
     * The base the preset is currently anchored at.
     */
    int bcc$base();

    /** Re-anchors the preset at the given base. */
    void bcc$setBase(int base);
}
