// Stand-in for Minecraft's FixedBiomeSource, not the real one: the same biome everywhere.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Minecraft overrides the biome searches here to test its one biome directly. This stub falls back
 * to BiomeSource's ring search.
 */
public class FixedBiomeSource extends BiomeSource {
    public static final MapCodec<FixedBiomeSource> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.STRING.fieldOf("biome").forGetter(source -> source.biome.unwrapKey().map(key -> key.location().toString()).orElse("")),
            RegistryOps.<Biome, FixedBiomeSource>retrieveGetter(Registries.BIOME)
    ).apply(instance, (name, biomes) -> new FixedBiomeSource(biomes.getOrThrow(
            ResourceKey.create(Registries.BIOME, ResourceLocation.tryParse(name))))));

    private final Holder<Biome> biome;

    public FixedBiomeSource(Holder<Biome> biome) {
        this.biome = biome;
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return Stream.of(biome);
    }

    @Override
    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
        return biome;
    }
}
