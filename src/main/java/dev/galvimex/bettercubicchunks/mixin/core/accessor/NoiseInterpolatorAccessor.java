package dev.galvimex.bettercubicchunks.mixin.core.accessor;

import net.minecraft.world.level.levelgen.NoiseChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Lets the cell selection and per-axis interpolation steps of vanilla's
 * {@code NoiseInterpolator} be called directly.
 */
@Mixin(NoiseChunk.NoiseInterpolator.class)
public interface NoiseInterpolatorAccessor {
    /**
     * Once a cell is selected, the updates run Y, then X, then Z, each interpolating the previous
     * step's values.
     */
    @Invoker("selectCellYZ")
    void bcc$selectCellYZ(int yIndex, int zIndex);

    @Invoker("updateForY")
    void bcc$updateForY(double localY);

    @Invoker("updateForX")
    void bcc$updateForX(double localX);

    @Invoker("updateForZ")
    void bcc$updateForZ(double localZ);
}
