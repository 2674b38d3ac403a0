// Stand-in for Minecraft's NoiseChunk, not the real one: no noise, a flat surface at 0 and an aquifer that places nothing.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.blending.Blender;

public class NoiseChunk {
    private final Aquifer aquifer = new Aquifer() {
        @Override
        public BlockState computeSubstance(DensityFunction.FunctionContext context, double substance) {
            return null;
        }

        @Override
        public boolean shouldScheduleFluidUpdate() {
            return false;
        }
    };

    public NoiseChunk(int cellCountXZ, RandomState randomState, int firstNoiseX, int firstNoiseZ, NoiseSettings noiseSettings,
            Beardifier beardifier, NoiseGeneratorSettings settings, Aquifer.FluidPicker fluidPicker, Blender blender) {
    }

    public static NoiseChunk forChunk(ChunkAccess chunk, RandomState randomState, Beardifier beardifier,
            NoiseGeneratorSettings settings, Aquifer.FluidPicker fluidPicker, Blender blender) {
        NoiseSettings noiseSettings = settings.noiseSettings().clampToHeightAccessor(chunk);
        return new NoiseChunk(16 / noiseSettings.getCellWidth(), randomState, chunk.getPos().getMinBlockX(),
                chunk.getPos().getMinBlockZ(), noiseSettings, beardifier, settings, fluidPicker, blender);
    }

    public Aquifer aquifer() {
        return aquifer;
    }

    public int preliminarySurfaceLevel(int blockX, int blockZ) {
        return 0;
    }

    public class NoiseInterpolator {
    }
}
