// Stand-in for Minecraft's Aquifer, not the real one: the fluid or block at a position.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

public interface Aquifer {
    static Aquifer create(NoiseChunk chunk, ChunkPos chunkPos, NoiseRouter router, PositionalRandomFactory positionalRandomFactory,
            int minY, int height, FluidPicker globalFluidPicker) {
        // Ignores every argument: this aquifer returns null for any position and never schedules
        // fluid updates, unlike the game's noise-based aquifer, which works out fluid and barriers
        // from noise.
        return new Aquifer() {
            @Override
            public BlockState computeSubstance(DensityFunction.FunctionContext context, double substance) {
                return null;
            }

            @Override
            public boolean shouldScheduleFluidUpdate() {
                return false;
            }
        };
    }

    BlockState computeSubstance(DensityFunction.FunctionContext context, double substance);

    boolean shouldScheduleFluidUpdate();

    interface FluidPicker {
        FluidStatus computeFluid(int x, int y, int z);
    }

    final class FluidStatus {
        final int fluidLevel;
        final BlockState fluidType;

        public FluidStatus(int fluidLevel, BlockState fluidType) {
            this.fluidLevel = fluidLevel;
            this.fluidType = fluidType;
        }
    }
}
