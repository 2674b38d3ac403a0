// Stand-in for Minecraft's RandomState, not the real one: a world seed with seeded random factories.
package net.minecraft.world.level.levelgen;

import java.util.List;
import java.util.SplittableRandom;

import net.minecraft.core.HolderGetter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public class RandomState {
    private final long seed;
    private final NoiseRouter router;
    private Climate.Sampler sampler;

    public RandomState(long seed) {
        this.seed = seed;
        this.router = null;
    }

    public RandomState(long seed, NoiseRouter router) {
        this.seed = seed;
        this.router = router;
        this.sampler = new Climate.Sampler(router.temperature(), router.vegetation(), router.continents(), router.erosion(),
                router.depth(), router.ridges(), List.of());
    }

    public static RandomState create(NoiseGeneratorSettings settings, HolderGetter<NormalNoise.NoiseParameters> noiseParameters,
            long levelSeed) {
        // Ignores the settings and noise parameters and leaves router and sampler null, whereas
        // the game builds both from the settings and seed.
        return new RandomState(levelSeed);
    }

    public NoiseRouter router() {
        return router;
    }

    public Climate.Sampler sampler() {
        return sampler;
    }

    public PositionalRandomFactory getOrCreateRandomFactory(ResourceLocation id) {
        long base = new SplittableRandom(seed ^ id.toString().hashCode() * 0x9E3779B97F4A7C15L).nextLong();
        return (x, y, z) -> RandomSource.create(
                new SplittableRandom(base ^ x * 0x2545F4914F6CDD1DL ^ y * 0x5851F42D4C957F2DL ^ z * 0x27BB2EE687B0B0FDL).nextLong());
    }
}
