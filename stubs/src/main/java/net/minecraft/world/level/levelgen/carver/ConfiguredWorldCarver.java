// Stand-in for Minecraft's ConfiguredWorldCarver, not the real one: a carver that never starts and carves nothing.
package net.minecraft.world.level.levelgen.carver;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Aquifer;

public class ConfiguredWorldCarver<WC> {
    public boolean isStartChunk(RandomSource random) {
        return false;
    }

    public boolean carve(CarvingContext context, ChunkAccess chunk, Function<BlockPos, Holder<Biome>> biomeAccessor,
            RandomSource random, Aquifer aquifer, ChunkPos chunkPos, CarvingMask carvingMask) {
        return false;
    }
}
