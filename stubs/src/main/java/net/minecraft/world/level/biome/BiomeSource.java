// Stand-in for Minecraft's BiomeSource, not the real one: a biome per quart position, its codec found by type; with TerraBlender's deferred biomes.
package net.minecraft.world.level.biome;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;

public abstract class BiomeSource implements BiomeResolver {
    public static final Codec<BiomeSource> CODEC = Codec.<MapCodec<? extends BiomeSource>>stringResolver(
            BiomeSource::typeName, BiomeSource::typeCodec).<BiomeSource>dispatch("type", BiomeSource::codec, c -> c);

    private volatile Set<Holder<Biome>> possibleBiomes;

    private static String typeName(MapCodec<? extends BiomeSource> codec) {
        Registry<MapCodec<? extends BiomeSource>> types = BuiltInRegistries.BIOME_SOURCE;
        Holder<MapCodec<? extends BiomeSource>> type = types.asHolderIdMap().byId(types.getId(codec));
        return type == null ? null : type.unwrapKey().map(key -> key.location().toString()).orElse(null);
    }

    private static MapCodec<? extends BiomeSource> typeCodec(String name) {
        Registry<MapCodec<? extends BiomeSource>> types = BuiltInRegistries.BIOME_SOURCE;
        ResourceLocation id = ResourceLocation.tryParse(name);
        return id == null ? null : types.getHolder(ResourceKey.create(types.key(), id)).map(Holder::value).orElse(null);
    }

    protected abstract MapCodec<? extends BiomeSource> codec();

    protected abstract Stream<Holder<Biome>> collectPossibleBiomes();

    public Set<Holder<Biome>> possibleBiomes() {
        Set<Holder<Biome>> biomes = possibleBiomes;
        if (biomes == null) {
            Set<Holder<Biome>> collected = new LinkedHashSet<>();
            collectPossibleBiomes().forEach(collected::add);
            biomes = Collections.unmodifiableSet(collected);
            possibleBiomes = biomes;
        }
        return biomes;
    }

    /** TerraBlender's addition to every biome source: biomes that become possible after the source was made. */
    public void appendDeferredBiomesList(List<Holder<Biome>> biomes) {
        Set<Holder<Biome>> all = new LinkedHashSet<>(possibleBiomes());
        all.addAll(biomes);
        possibleBiomes = Collections.unmodifiableSet(all);
    }

    @Override
    public abstract Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler);

    /**
     * This stub ignores random and findClosest and returns the first match in ring order.
     * Minecraft instead, when findClosest is false, picks one of the matches in the radius at
     * random.
     */
    public Pair<BlockPos, Holder<Biome>> findBiomeHorizontal(int x, int y, int z, int radius, int increment,
            Predicate<Holder<Biome>> predicate, RandomSource random, boolean findClosest, Climate.Sampler sampler) {
        int step = Math.max(1, increment);
        for (int ring = 0; ring <= radius; ring += step) {
            for (int dz = -ring; dz <= ring; dz += step) {
                for (int dx = -ring; dx <= ring; dx += step) {
                    if (Math.abs(dx) != ring && Math.abs(dz) != ring) continue;
                    Holder<Biome> biome = getNoiseBiome(QuartPos.fromBlock(x + dx), QuartPos.fromBlock(y), QuartPos.fromBlock(z + dz), sampler);
                    if (predicate.test(biome)) return Pair.of(new BlockPos(x + dx, y, z + dz), biome);
                }
            }
        }
        return null;
    }

    /**
     * This stub ignores verticalStep and level and searches only at the origin's height. Minecraft
     * also steps through heights of the level by verticalStep.
     */
    public Pair<BlockPos, Holder<Biome>> findClosestBiome3d(BlockPos origin, int horizontalRadius, int horizontalStep,
            int verticalStep, Predicate<Holder<Biome>> predicate, Climate.Sampler sampler, LevelReader level) {
        return findBiomeHorizontal(origin.getX(), origin.getY(), origin.getZ(), horizontalRadius, horizontalStep,
                predicate, null, true, sampler);
    }
}
