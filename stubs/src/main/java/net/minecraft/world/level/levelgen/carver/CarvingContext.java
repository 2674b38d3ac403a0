// Stand-in for Minecraft's CarvingContext, not the real one: what a carver reads while carving; keeps nothing.
package net.minecraft.world.level.levelgen.carver;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;

public class CarvingContext {
    public CarvingContext(NoiseBasedChunkGenerator generator, RegistryAccess registryAccess, LevelHeightAccessor level,
            NoiseChunk noiseChunk, RandomState randomState, SurfaceRules.RuleSource surfaceRule) {
    }
}
