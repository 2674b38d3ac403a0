/*
 * Lets the noise fill and biome creation steps of NoiseBasedChunkGenerator be called directly, and
 * reads its global fluid picker.
 */
package dev.galvimex.bettercubicchunks.mixin.core.accessor;

import java.util.function.Supplier;

import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the noise fill, biome creation and global fluid picker of a {@link NoiseBasedChunkGenerator}.
 */
@Mixin(NoiseBasedChunkGenerator.class)
public interface NoiseBasedChunkGeneratorAccessor {
    /**
     * minCellY and cellCountY select the vertical band of noise cells to fill, counted in cells
     * rather than blocks.
     */
    @Invoker("doFill")
    ChunkAccess bcc$doFill(Blender blender, StructureManager structureManager, RandomState randomState,
                           ChunkAccess chunk, int minCellY, int cellCountY);

    /**
     * The argument order differs from doFill: here the random state comes before the structure
     * manager.
     */
    @Invoker("doCreateBiomes")
    void bcc$doCreateBiomes(Blender blender, RandomState randomState, StructureManager structureManager,
                            ChunkAccess chunk);

    /**
     * Returns the supplier itself; call get on it to obtain the picker.
     */
    @Accessor("globalFluidPicker")
    Supplier<Aquifer.FluidPicker> bcc$globalFluidPicker();
}
