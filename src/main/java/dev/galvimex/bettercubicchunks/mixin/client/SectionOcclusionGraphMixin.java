package dev.galvimex.bettercubicchunks.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.galvimex.bettercubicchunks.client.ICubicViewArea;

import net.minecraft.client.renderer.SectionOcclusionGraph;
import net.minecraft.client.renderer.ViewArea;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Cubic-world adjustments to the section occlusion graph:
 * - {@code getRelativeFrom}: the view distance used there is raised to at least the configured
 *   vertical distance.
 * - {@code runUpdates}: the constant 60 threshold is lifted to {@link Integer#MAX_VALUE}.
 */
@Mixin(SectionOcclusionGraph.class)
public abstract class SectionOcclusionGraphMixin {

    @Shadow
    private ViewArea viewArea;

    /**
     * In cubic worlds the vertical distance can be larger than the render distance, and taking the
     * max keeps those sections in reach. Non-cubic worlds keep the vanilla value.
     */
    @ModifyExpressionValue(method = "getRelativeFrom", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/ViewArea;getViewDistance()I"))
    private int bcc$verticalReach(int original) {
        ICubicViewArea cubic = (ICubicViewArea) viewArea;
        return cubic.bcc$isCubic() ? Math.max(original, cubic.bcc$verticalDistance()) : original;
    }

    /**
     * With Integer.MAX_VALUE the comparison against 60 can never trip in cubic worlds. Other
     * worlds keep 60.
     */
    @ModifyConstant(method = "runUpdates", constant = @Constant(intValue = 60))
    private int bcc$noLineOfSightShortcut(int original) {
        return ((ICubicViewArea) viewArea).bcc$isCubic() ? Integer.MAX_VALUE : original;
    }
}
