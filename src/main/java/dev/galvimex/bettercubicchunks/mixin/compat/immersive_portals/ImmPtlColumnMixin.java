package dev.galvimex.bettercubicchunks.mixin.compat.immersive_portals;

import dev.galvimex.bettercubicchunks.client.compat.IBccImmPtlColumn;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Exposes an Immersive Portals view-area column's backing section array
 * and appends a mutable base-cubic for window sliding. Vanilla mode
 * leaves base at {@link Integer#MIN_VALUE} to preserve existing behavior.
 */
@Mixin(targets = "qouteall.imm_ptl.core.render.ImmPtlViewArea$Column", remap = false)
public abstract class ImmPtlColumnMixin implements IBccImmPtlColumn
{
    @Shadow
    public SectionRenderDispatcher.RenderSection[] sections;

    @Shadow
    public long mark;

    @Unique
    private int bcc$base = Integer.MIN_VALUE;

    @Override
    public SectionRenderDispatcher.RenderSection[] bcc$sections()
    {
        return this.sections;
    }

    @Override
    public int bcc$base()
    {
        return this.bcc$base;
    }

    @Override
    public void bcc$setBase(int base)
    {
        this.bcc$base = base;
    }

    @Override
    public void bcc$mark(long mark)
    {
        this.mark = mark;
    }
}
