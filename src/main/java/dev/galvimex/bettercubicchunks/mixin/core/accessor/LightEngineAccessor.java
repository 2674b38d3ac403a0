/*
 * Reads the section storage of a LightEngine. Because of the wildcard type, callers reach its
 * contents through the storage accessor.
 */
package dev.galvimex.bettercubicchunks.mixin.core.accessor;

import net.minecraft.world.level.lighting.LayerLightSectionStorage;
import net.minecraft.world.level.lighting.LightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LightEngine.class)
public interface LightEngineAccessor {
    @Accessor("storage")
    LayerLightSectionStorage<?> bcc$storage();
}
