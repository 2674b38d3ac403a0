// Stand-in for Minecraft's NoiseChunk, not the real one: no noise, a flat surface at 0 and an aquifer that places nothing.
package net.minecraft.world.level.levelgen;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ColumnPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.blending.Blender;

public class NoiseChunk {
    final int cellHeight;
    private final DensityFunction initialDensityNoJaggedness;
    private final Aquifer aquifer;

    public NoiseChunk(int cellCountXZ, RandomState randomState, int firstNoiseX, int firstNoiseZ, NoiseSettings noiseSettings,
            DensityFunctions.BeardifierOrMarker beardifier, NoiseGeneratorSettings settings, Aquifer.FluidPicker fluidPicker, Blender blender) {
        this.cellHeight = noiseSettings.getCellHeight();
        NoiseRouter router = randomState.router();
        // A null router, as from RandomState's seed-only constructor, leaves this null; the game
        // always has a router here.
        this.initialDensityNoJaggedness = router == null ? null : router.initialDensityWithoutJaggedness();
        this.aquifer = Aquifer.create(this, new ChunkPos(firstNoiseX >> 4, firstNoiseZ >> 4), router,
                randomState.getOrCreateRandomFactory(ResourceLocation.withDefaultNamespace("aquifer")),
                noiseSettings.minY(), noiseSettings.height(), fluidPicker);
    }

    public static NoiseChunk forChunk(ChunkAccess chunk, RandomState randomState, DensityFunctions.BeardifierOrMarker beardifier,
            NoiseGeneratorSettings settings, Aquifer.FluidPicker fluidPicker, Blender blender) {
        NoiseSettings noiseSettings = settings.noiseSettings().clampToHeightAccessor(chunk);
        return new NoiseChunk(16 / noiseSettings.getCellWidth(), randomState, chunk.getPos().getMinBlockX(),
                chunk.getPos().getMinBlockZ(), noiseSettings, beardifier, settings, fluidPicker, blender);
    }

    public Aquifer aquifer() {
        return aquifer;
    }

    public int preliminarySurfaceLevel(int blockX, int blockZ) {
        return computePreliminarySurfaceLevel(ColumnPos.asLong(blockX, blockZ));
    }

    private int computePreliminarySurfaceLevel(long packedColumnPos) {
        return 0;
    }

    @FunctionalInterface
    public interface BlockStateFiller {
        BlockState calculate(DensityFunction.FunctionContext context);
    }

    /**
     * Only stores the cell and deltas it is given and interpolates nothing, while the game's
     * interpolator blends the corner values of a noise cell.
     */
    public class NoiseInterpolator {
        private int cellY;
        private int cellZ;
        private double deltaY;
        private double deltaX;
        private double deltaZ;

        void selectCellYZ(int y, int z) {
            this.cellY = y;
            this.cellZ = z;
        }

        void updateForY(double deltaY) {
            this.deltaY = deltaY;
        }

        void updateForX(double deltaX) {
            this.deltaX = deltaX;
        }

        void updateForZ(double deltaZ) {
            this.deltaZ = deltaZ;
        }
    }
}
