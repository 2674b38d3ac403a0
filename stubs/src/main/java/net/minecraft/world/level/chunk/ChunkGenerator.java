// Stand-in for Minecraft's ChunkGenerator, not the real one: a biome source and the generation hooks.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class ChunkGenerator {
    public static final Codec<ChunkGenerator> CODEC = Codec.<MapCodec<? extends ChunkGenerator>>stringResolver(
            codec -> String.valueOf(BuiltInRegistries.CHUNK_GENERATOR.getKey(codec)),
            name -> BuiltInRegistries.CHUNK_GENERATOR.getOptional(ResourceLocation.tryParse(name)).orElse(null))
            .<ChunkGenerator>dispatch("type", ChunkGenerator::codec, codec -> codec);
    protected final BiomeSource biomeSource;

    public ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    protected abstract MapCodec<? extends ChunkGenerator> codec();

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    public abstract CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState,
            StructureManager structureManager, ChunkAccess chunk);

    public abstract void buildSurface(WorldGenRegion level, StructureManager structureManager,
            RandomState randomState, ChunkAccess chunk);

    public abstract void applyCarvers(WorldGenRegion level, long seed, RandomState randomState,
            BiomeManager biomeManager, StructureManager structureManager, ChunkAccess chunk, GenerationStep.Carving step);

    /**
     * Minecraft decorates per biome and generation step with feature seeds derived from the world
     * seed; this stub places every registered placed feature once, from one random seeded by the
     * chunk position, at the chunk's minimum corner.
     */
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
        RegistryAccess registryAccess = level.registryAccess();
        if (registryAccess == null) return;
        BlockPos origin = new BlockPos(chunk.getPos().getMinBlockX(), chunk.getMinBuildHeight(), chunk.getPos().getMinBlockZ());
        RandomSource random = RandomSource.create(chunk.getPos().toLong());
        Registry<PlacedFeature> features = registryAccess.<PlacedFeature>registry(Registries.PLACED_FEATURE).orElse(null);
        if (features == null) return;
        for (Holder.Reference<PlacedFeature> feature : features.holders().toList()) {
            feature.value().placeWithBiomeCheck(level, this, random, origin);
        }
    }

    public abstract void spawnOriginalMobs(WorldGenRegion level);

    /**
     * Left empty here; Minecraft's version generates structure starts, and its createReferences
     * records references to nearby starts.
     */
    public void createStructures(RegistryAccess registryAccess, ChunkGeneratorStructureState structureState,
            StructureManager structureManager, ChunkAccess chunk, StructureTemplateManager structureTemplateManager) {
    }

    public void createReferences(WorldGenLevel level, StructureManager structureManager, ChunkAccess chunk) {
    }

    public abstract int getMinY();

    public abstract int getGenDepth();

    public abstract int getSeaLevel();

    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level,
            RandomState randomState);

    public abstract NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState randomState);

    public int getSpawnHeight(LevelHeightAccessor level) {
        return 64;
    }

    public abstract void addDebugScreenInfo(List<String> info, RandomState randomState, BlockPos pos);
}
