// Stand-in for TerraBlender's LevelUtils, not the real one: at a server's start, TerraBlender's regions go into each dimension's multi-noise biome source, which gains their biomes (here the registered biomes).
package terrablender.util;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;

public class LevelUtils {
    public static void initializeBiomes(RegistryAccess registryAccess, Holder<DimensionType> dimensionType, ResourceKey<LevelStem> levelStem,
            ChunkGenerator generator, long seed) {
        if (generator.getBiomeSource() instanceof MultiNoiseBiomeSource source) {
            source.appendDeferredBiomesList(registryAccess.<Biome>registryOrThrow(Registries.BIOME).holders().<Holder<Biome>>map(biome -> biome).toList());
        }
    }
}
