// Stand-in for Minecraft's NoiseGeneratorSettings, not the real one: noise range, default blocks, surface rule and sea level.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public record NoiseGeneratorSettings(NoiseSettings noiseSettings, BlockState defaultBlock, BlockState defaultFluid,
        SurfaceRules.RuleSource surfaceRule, int seaLevel, boolean useLegacyRandomSource) {
    public static final ResourceKey<NoiseGeneratorSettings> OVERWORLD = ResourceKey.create(Registries.NOISE_SETTINGS,
            ResourceLocation.withDefaultNamespace("overworld"));

    public NoiseGeneratorSettings(int seaLevel) {
        this(new NoiseSettings(-64, 384, 1, 2), Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState(), null, seaLevel, false);
    }
}
