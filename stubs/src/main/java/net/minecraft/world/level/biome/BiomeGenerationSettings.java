// Stand-in for Minecraft's BiomeGenerationSettings, not the real one: a biome's carvers per carving step.
package net.minecraft.world.level.biome;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;

/**
 * Holds carvers only, while the game's settings also carry the placed features for each decoration
 * step.
 */
public class BiomeGenerationSettings {
    public static final BiomeGenerationSettings EMPTY = new BiomeGenerationSettings(Map.of());
    private final Map<GenerationStep.Carving, List<Holder<ConfiguredWorldCarver<?>>>> carvers;

    public BiomeGenerationSettings(Map<GenerationStep.Carving, List<Holder<ConfiguredWorldCarver<?>>>> carvers) {
        this.carvers = carvers;
    }

    public Iterable<Holder<ConfiguredWorldCarver<?>>> getCarvers(GenerationStep.Carving step) {
        return carvers.getOrDefault(step, List.of());
    }
}
