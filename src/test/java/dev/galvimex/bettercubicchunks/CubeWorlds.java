package dev.galvimex.bettercubicchunks;

import dev.galvimex.bettercubicchunks.core.CubicDimensions;
import dev.galvimex.bettercubicchunks.cube.CubeWorldSettings;
import dev.galvimex.bettercubicchunks.cube.GravityMode;
import dev.galvimex.bettercubicchunks.worldgen.cube.CubeWorldGenerator;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.storage.LevelStorageSource.LevelStorageAccess;

/** Levels of a 512-block cube world on a server, built as the game builds a level. */
public final class CubeWorlds {
    private CubeWorlds() {
    }

    /** A level {@code bcc_test:<name>} whose dimension type, of the given height, is tagged cubic or not. */
    public static ServerLevel level(MinecraftServer server, HolderGetter<Biome> biomes, String name, boolean cubic,
            int minY, int height) throws Exception {
        return level(server, biomes, ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("bcc_test", name)),
                cubic, minY, height);
    }

    /** The same, as the level of {@code dimension}. */
    public static ServerLevel level(MinecraftServer server, HolderGetter<Biome> biomes, ResourceKey<Level> dimension, boolean cubic,
            int minY, int height) throws Exception {
        ResourceLocation id = dimension.location();
        Holder.Reference<DimensionType> type = new MappedRegistry<DimensionType>(Registries.DIMENSION_TYPE)
                .register(ResourceKey.create(Registries.DIMENSION_TYPE, id), new DimensionType(minY, height));
        if (cubic) type.bindTags(List.of(CubicDimensions.CUBIC_TAG));
        DensityFunction zero = new DensityFunctions.Spline(null);
        ServerLevel level = new ServerLevel(server, new LevelStorageAccess(Files.createTempDirectory("bcc-world")),
                dimension, new LevelStem(type, new CubeWorldGenerator(
                        new CubeWorldSettings(512, 50, GravityMode.SIX_FACES, 50, false, false, 0), biomes)),
                new RandomState(7L, new NoiseRouter(zero, zero, zero, zero, zero, zero, zero, zero)));
        server.addLevel(level);
        return level;
    }
}
