/*
 * Mixin accessor that reads the render section manager held by Sodium's world renderer.
 */
package dev.galvimex.bettercubicchunks.mixin.compat.sodium;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * remap = false makes Mixin use Sodium's own class and field names as written.
 */
@Mixin(value = SodiumWorldRenderer.class, remap = false)
public interface SodiumWorldRendererAccessor {
    /**
     * Declared nullable, so callers must check the result for null before using the manager.
     */
    @Accessor("renderSectionManager")
    @Nullable
    RenderSectionManager bcc$renderSectionManager();
}
