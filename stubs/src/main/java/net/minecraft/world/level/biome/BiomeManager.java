// Stand-in for Minecraft's BiomeManager, not the real one: reads the quart biome holding a block, no zoom.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;

public class BiomeManager {
    private final NoiseBiomeSource noiseBiomeSource;

    public BiomeManager(NoiseBiomeSource noiseBiomeSource) {
        this.noiseBiomeSource = noiseBiomeSource;
    }

    public BiomeManager withDifferentSource(NoiseBiomeSource newSource) {
        return new BiomeManager(newSource);
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return noiseBiomeSource.getNoiseBiome(
                QuartPos.fromBlock(pos.getX()), QuartPos.fromBlock(pos.getY()), QuartPos.fromBlock(pos.getZ()));
    }

    public interface NoiseBiomeSource {
        Holder<Biome> getNoiseBiome(int x, int y, int z);
    }
}
