// Stand-in for Minecraft's WorldgenRandom, not the real one: a random source reseeded per chunk and feature.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public class WorldgenRandom extends LegacyRandomSource {
    private final RandomSource randomSource;

    public WorldgenRandom(RandomSource randomSource) {
        super(0L);
        this.randomSource = randomSource;
    }

    @Override
    public void setSeed(long seed) {
        if (randomSource instanceof LegacyRandomSource legacy) legacy.setSeed(seed);
    }

    public void setLargeFeatureSeed(long baseSeed, int chunkX, int chunkZ) {
        setSeed(baseSeed);
        long a = nextLong();
        long b = nextLong();
        setSeed(chunkX * a ^ chunkZ * b ^ baseSeed);
    }

    @Override
    public int nextInt(int bound) {
        return randomSource.nextInt(bound);
    }

    @Override
    public long nextLong() {
        return randomSource.nextLong();
    }

    @Override
    public float nextFloat() {
        return randomSource.nextFloat();
    }
}
