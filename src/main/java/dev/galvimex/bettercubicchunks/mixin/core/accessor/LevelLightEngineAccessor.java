/*
 * Reads the block and sky light engines of a LevelLightEngine. Either one can be null, so callers
 * must check before using it.
 */
package dev.galvimex.bettercubicchunks.mixin.core.accessor;

import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.lighting.LightEngine;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LevelLightEngine.class)
public interface LevelLightEngineAccessor {
    @Accessor("blockEngine")
    @Nullable LightEngine<?, ?> bcc$blockEngine();

    @Accessor("skyEngine")
    @Nullable LightEngine<?, ?> bcc$skyEngine();
}
