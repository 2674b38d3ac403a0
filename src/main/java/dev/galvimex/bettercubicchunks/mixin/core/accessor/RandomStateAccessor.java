/*
 * Swaps the noise router on an existing RandomState, so any code holding that instance sees the
 * new router afterward.
 */
package dev.galvimex.bettercubicchunks.mixin.core.accessor;

import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Allows replacing the noise router of a {@link RandomState}.
 */
@Mixin(RandomState.class)
public interface RandomStateAccessor {
    /**
     * Mutable lets Mixin generate this setter for the final router field.
     */
    @Mutable
    @Accessor("router")
    void bcc$setRouter(NoiseRouter router);
}
