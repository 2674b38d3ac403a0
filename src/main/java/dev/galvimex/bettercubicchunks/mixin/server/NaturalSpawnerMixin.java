package dev.galvimex.bettercubicchunks.mixin.server;

import dev.galvimex.bettercubicchunks.chunk.CubicColumnState;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;
import dev.galvimex.bettercubicchunks.core.CubeStatus;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(NaturalSpawner.class)
public abstract class NaturalSpawnerMixin {

    /**
     * In cubic columns, spawn positions are sampled only within the materialized cubes; a sample
     * that does not land in a FULL cube is returned below the build height, so no spawn happens.
     */
    @Inject(method = "getRandomPosWithin", at = @At("HEAD"), cancellable = true)
    private static void bcc$randomPosInLoadedCube(Level level, LevelChunk chunk, CallbackInfoReturnable<BlockPos> cir) {
        // Columns without cubic state fall through to the stock sampling.
        CubicColumnState state = ((ICubicColumn) chunk).bcc$state();
        if (state == null) {
            return;
        }
        ChunkPos chunkPos = chunk.getPos();
        // x and z are drawn first, so every return below stays within this column.
        int x = chunkPos.getMinBlockX() + level.random.nextInt(16);
        int z = chunkPos.getMinBlockZ() + level.random.nextInt(16);

        int highestIndex = state.highestMaterialized();
        // A negative index means no cube of this column is materialized.
        if (highestIndex < 0) {
            // One below the minimum build height is outside the world, so no spawn happens there.
            cir.setReturnValue(new BlockPos(x, level.getMinBuildHeight() - 1, z));
            return;
        }

        // sample from the lowest to the top of the highest materialized cube
        int minY = Math.max(level.getMinBuildHeight(), state.sectionYOfIndex(state.lowestMaterialized()) << 4);
        // Section 3 covers blocks 48 to 63, so the top is 63.
        int maxY = (state.sectionYOfIndex(highestIndex) << 4) + 15;
        // with a primed surface heightmap, samples go no higher than one above the surface
        if (chunk.hasPrimedHeightmap(Heightmap.Types.WORLD_SURFACE)) {
            int surfaceHeight = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) + 1;
            // A surface below the cube range is ignored, and the cube range is kept.
            if (surfaceHeight >= minY) {
                maxY = Math.min(maxY, surfaceHeight);
            }
        }
        // This can happen when the surface cap or the build-height clamp leaves an empty range.
        if (maxY < minY) {
            cir.setReturnValue(new BlockPos(x, level.getMinBuildHeight() - 1, z));
            return;
        }
        int y = Mth.randomBetweenInclusive(level.random, minY, maxY);
        // The shift rounds toward negative infinity, so y = -1 falls in section -1.
        int index = state.indexOfSectionY(y >> 4);
        // The index is validated before its status is read.
        if (state.isValidIndex(index) && state.status(index) == CubeStatus.FULL) {
            cir.setReturnValue(new BlockPos(x, y, z));
        } else {
            // the cube is not fully loaded: a position below the build height spawns nothing
            cir.setReturnValue(new BlockPos(x, level.getMinBuildHeight() - 1, z));
        }
    }
}
