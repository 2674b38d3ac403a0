package dev.galvimex.bettercubicchunks.mixin.compat.immersive_portals;

import dev.galvimex.bettercubicchunks.client.compat.IBccImmPtlPreset;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Exposes an Immersive Portals view-area preset's backing section array
 * and appends a mutable base-cubic for window sliding. Vanilla mode
 * leaves base at {@link Integer#MIN_VALUE} to preserve existing behavior.
 */
@Mixin(targets = "qouteall.imm_ptl.core.render.ImmPtlViewArea$Preset", remap = false)
public abstract class ImmPtlPresetMixin implements IBccImmPtlPreset
{
    @Shadow
    @Final
    public SectionRenderDispatcher.RenderSection[] data;

    @Unique
    private int bcc$base = Integer.MIN_VALUE;

    @Override
    public SectionRenderDispatcher.RenderSection[] bcc$data()
    {
        return this.data;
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
}
