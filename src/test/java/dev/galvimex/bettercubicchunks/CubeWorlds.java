/*
 * Builds levels for tests: server levels of a fresh dimension type with a given floor and height,
 * tagged cubic or not, and cubic client levels that the game's client singleton shows. The three
 * public level overloads only pick the dimension key and the generator, then hand off to one
 * private builder that registers the type, makes the level over a temporary directory and adds it
 * to the server. The client and shown methods overwrite the client's current level, and client
 * also its player, so each call replaces whatever an earlier call installed.
 */
package dev.galvimex.bettercubicchunks;

import dev.galvimex.bettercubicchunks.api.LodSurfaceSource;
import dev.galvimex.bettercubicchunks.core.CubicDimensions;
import dev.galvimex.bettercubicchunks.cube.CubeWorldSettings;
import dev.galvimex.bettercubicchunks.cube.GravityMode;
import dev.galvimex.bettercubicchunks.worldgen.cube.CubeWorldGenerator;

import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.storage.LevelStorageSource.LevelStorageAccess;

/** Levels of a 512-block cube world on a server, built as the game builds a level, and cubic levels shown by the client. */
public final class CubeWorlds {
    /**
     * One settings value for every generator built here, DescribedSurface included, so all levels
     * a test builds share one cube-world layout.
     */
    private static final CubeWorldSettings SETTINGS = new CubeWorldSettings(512, 50, GravityMode.SIX_FACES, 50, false, false, 0);

    private CubeWorlds() {
    }

    /** A level {@code bcc_test:<name>} whose dimension type, of the given height, is tagged cubic or not. */
    public static ServerLevel level(MinecraftServer server, HolderGetter<Biome> biomes, String name, boolean cubic,
            int minY, int height) throws Exception {
        // The name becomes a path in the bcc_test namespace; for example "flat" gives
        // bcc_test:flat, and the builder reuses that location as the dimension type's key.
        return level(server, ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("bcc_test", name)),
                cubic, minY, height, new CubeWorldGenerator(SETTINGS, biomes));
    }

    /** The same, as the level of {@code dimension}. */
    public static ServerLevel level(MinecraftServer server, HolderGetter<Biome> biomes, ResourceKey<Level> dimension, boolean cubic,
            int minY, int height) throws Exception {
        // Lets a test build its level under a key it already has, such as a vanilla dimension's,
        // rather than a bcc_test one.
        return level(server, dimension, cubic, minY, height, new CubeWorldGenerator(SETTINGS, biomes));
    }

    /** Likewise, with the given generator. */
    public static ServerLevel level(MinecraftServer server, String name, boolean cubic, int minY, int height,
            ChunkGenerator generator) throws Exception {
        return level(server, ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("bcc_test", name)),
                cubic, minY, height, generator);
    }

    /**
     * Each call creates its own one-entry dimension type registry, so levels never share a type
     * holder and tagging one cubic leaves the others as they are.
     */
    private static ServerLevel level(MinecraftServer server, ResourceKey<Level> dimension, boolean cubic, int minY, int height,
            ChunkGenerator generator) throws Exception {
        ResourceLocation id = dimension.location();
        Holder.Reference<DimensionType> type = new MappedRegistry<DimensionType>(Registries.DIMENSION_TYPE)
                .register(ResourceKey.create(Registries.DIMENSION_TYPE, id), new DimensionType(minY, height));
        // Binding the cubic tag is the only thing that differs between a cubic and a plain level
        // built here.
        if (cubic) type.bindTags(List.of(CubicDimensions.CUBIC_TAG));
        // One density function fills every slot of the noise router, and the random state is
        // seeded with the fixed 7, so each level built here gets the same random state.
        DensityFunction zero = new DensityFunctions.Spline(null);
        // A new temporary directory per level keeps one test's saved data out of another's.
        ServerLevel level = new ServerLevel(server, new LevelStorageAccess(Files.createTempDirectory("bcc-world")),
                dimension, new LevelStem(type, generator),
                new RandomState(7L, new NoiseRouter(zero, zero, zero, zero, zero, zero, zero, zero)));
        // The level is registered with the server before it is returned, so callers receive a
        // level the server already holds.
        server.addLevel(level);
        return level;
    }

    /** A cubic level {@code bcc_test:<name>} shown by the client, with its player at the origin. */
    public static ClientLevel client(String name, int minY, int height) {
        // The client level's registry access carries only this registry, holding plains as its
        // single biome.
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        biomes.register(Biomes.PLAINS, new Biome());
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("bcc_test", name);
        Holder.Reference<DimensionType> type = new MappedRegistry<DimensionType>(Registries.DIMENSION_TYPE)
                .register(ResourceKey.create(Registries.DIMENSION_TYPE, id), new DimensionType(minY, height));
        type.bindTags(List.of(CubicDimensions.CUBIC_TAG));
        Minecraft minecraft = Minecraft.getInstance();
        // Replaces the client's current level; the player built next is bound to it.
        minecraft.level = new ClientLevel(ResourceKey.create(Registries.DIMENSION, id), type, new RegistryAccess.ImmutableRegistryAccess(List.of(biomes)));
        // The connection has no channel, and the listener gets an empty set, unlike ClientTest's
        // players, whose set holds the client settings payload type.
        minecraft.player = new LocalPlayer(minecraft.level, new ClientPacketListener(new Connection(null), Set.of()));
        return minecraft.level;
    }

    /** The single-player game on the server shows the level: the client's level is of the level's dimension. */
    public static ClientLevel shown(IntegratedServer server, ServerLevel level) {
        Minecraft minecraft = Minecraft.getInstance();
        // Marks the game as single-player on this server before the level is made.
        minecraft.singleplayerServer = server;
        // Building the client level from the server level's own key, type holder and registries
        // makes both sides agree on the dimension and on its cubic tag.
        minecraft.level = new ClientLevel(level.dimension(), level.dimensionTypeRegistration(), level.registryAccess());
        return minecraft.level;
    }

    /** A cube world's generator that describes its surface, as another mod's would: ground at 64 over a million blocks. */
    public static final class DescribedSurface extends CubeWorldGenerator implements LodSurfaceSource {
        /** How many columns were asked of it. */
        public final AtomicInteger asked = new AtomicInteger();

        public DescribedSurface(HolderGetter<Biome> biomes) {
            super(SETTINGS, biomes);
        }

        @Override
        public boolean lodColumn(int blockX, int blockZ, int detail, Column out) {
            // Every call is counted before it answers, so a test can tell whether, and how often,
            // columns were asked of this generator.
            asked.incrementAndGet();
            // Each column reports ground at 64 whatever its position or detail, and the method
            // returns true for every call.
            out.ground = 64;
            return true;
        }

        @Override
        public int[] lodExtent() {
            // Two corners with every coordinate at plus or minus 500,000, a square that spans a
            // million blocks along each axis around the origin.
            return new int[] {-500_000, -500_000, 500_000, 500_000};
        }
    }
}
