package dev.galvimex.bettercubicchunks.worldgen.cube;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.galvimex.bettercubicchunks.api.CubeDepthSource;
import dev.galvimex.bettercubicchunks.cube.CubeFrame;
import dev.galvimex.bettercubicchunks.cube.CubeWorldSettings;
import dev.galvimex.bettercubicchunks.cube.GravityField;
import dev.galvimex.bettercubicchunks.server.gen.CubeScratchChunk;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.jetbrains.annotations.Nullable;

/**
 * The cube world's terrain generator.
 *
 * <p>By default every block gets a single fill biome (plains) through a
 * {@link FixedBiomeSource}; a subclass can supply its own {@link BiomeSource}, biome
 * lookup via {@link #biomeRegistry()} and density model via
 * {@link #createTerrain(CubeWorldSettings, long)}.</p>
 */
public class CubeWorldGenerator extends ChunkGenerator implements CubeDepthSource {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("bettercubicchunks", "cube_world");

    /**
     * Only the settings are serialized; a decoded generator always gets the biome getter from the
     * registry ops and plains as its fill biome.
     */
    public static final MapCodec<CubeWorldGenerator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(CubeWorldSettings.CODEC.fieldOf("settings").forGetter(generator -> generator.settings), RegistryOps.retrieveGetter(Registries.BIOME)).apply(instance, CubeWorldGenerator::new));

    private final CubeWorldSettings settings;
    private final HolderGetter<Biome> biomes;
    private final Holder<Biome> biome;
    private final GravityField gravity;

    @Nullable
    private volatile CubeTerrain terrain;
    private volatile long terrainKey;

    public CubeWorldGenerator(CubeWorldSettings settings, HolderGetter<Biome> biomes) {
        this(settings, biomes, biomes.getOrThrow(Biomes.PLAINS));
    }

    private CubeWorldGenerator(CubeWorldSettings settings, HolderGetter<Biome> biomes, Holder<Biome> biome) {
        this(settings, biomes, new FixedBiomeSource(biome), biome);
    }

    /**
     * A generator whose biome distribution is a custom {@link BiomeSource}.
     *
     * <p>{@code biome} is the biome the terrain fill uses.</p>
     */
    protected CubeWorldGenerator(CubeWorldSettings settings, HolderGetter<Biome> biomes, BiomeSource biomeSource, Holder<Biome> biome) {
        super(biomeSource);
        // Sanitize first: the gravity field and every getter below read the sanitized copy, never
        // the argument.
        this.settings = settings.sanitized();
        this.biomes = biomes;
        this.biome = biome;
        this.gravity = new GravityField(this.settings);
    }

    /**
     * The biomes available to this generator. The default answers from the biome getter
     * the generator was created with.
     */
    protected HolderGetter<Biome> biomeRegistry() {
        return biomes;
    }

    /** Builds the density model for these settings, keyed by the world's random state. */
    protected CubeTerrain createTerrain(CubeWorldSettings settings, long key) {
        return new CubeTerrain(settings, key);
    }

    /**
     * Returns a new generator for {@code newSettings} that keeps this generator's biome
     * lookup and fill biome.
     */
    public CubeWorldGenerator withSettings(CubeWorldSettings newSettings) {
        // Always builds the base class with a fixed biome source, so a subclass's own biome source
        // is not carried over.
        return new CubeWorldGenerator(newSettings, biomes, biome);
    }

    public CubeWorldSettings settings() {
        return settings;
    }

    public GravityField gravity() {
        return gravity;
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    /** Derives the terrain key from the world's random state. */
    private static long keyOf(RandomState randomState) {
        // The same random state always gives the same key, and the same key is later handed to the
        // decorator.
        return randomState.getOrCreateRandomFactory(ID).at(0, 0, 0).nextLong();
    }

    /**
     * Returns the density model, building it lazily from the live {@link RandomState} via
     * {@link #createTerrain} and rebuilding it whenever the key changes.
     */
    private CubeTerrain terrain(RandomState randomState) {
        // The key is recomputed on each call, so a different random state builds a new model
        // instead of reusing the cached one.
        long key = keyOf(randomState);
        CubeTerrain current = terrain;
        // Two threads may both see a stale model and each build one; the last write is kept.
        if (current == null || terrainKey != key) {
            current = createTerrain(settings, key);
            terrainKey = key;
            terrain = current;
        }
        return current;
    }

    @Nullable
    public CubeTerrain terrainIfKnown() {
        return terrain;
    }

    @Override
    public void bindLevel(ServerLevel level) {
        // Builds the model eagerly, so the terrain-dependent getters below stop returning their
        // fallbacks once the level is bound.
        terrain(level.getChunkSource().randomState());
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState, StructureManager structureManager, ChunkAccess chunk) {
        // Only a CubeScratchChunk carries the biome registry the fill needs; any other
        // chunk is returned untouched.
        Registry<Biome> registry = chunk instanceof CubeScratchChunk scratch ? scratch.biomeRegistry() : null;
        // Non-scratch chunks get no blocks here.
        if (registry == null) {
            return CompletableFuture.completedFuture(chunk);
        }
        terrain(randomState).fill(chunk, registry, biome);
        return CompletableFuture.completedFuture(chunk);
    }

    @Override
    public void buildSurface(WorldGenRegion level, StructureManager structureManager, RandomState randomState, ChunkAccess chunk) {
    }

    @Override
    public void applyCarvers(WorldGenRegion level, long seed, RandomState randomState, BiomeManager biomeManager, StructureManager structureManager, ChunkAccess chunk, GenerationStep.Carving step) {
    }

    @Override
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
        RandomState randomState = level.getLevel().getChunkSource().randomState();
        // Decoration uses the same key the model was built from.
        CubeDecorator.decorate(level, chunk, terrain(randomState), keyOf(randomState));
    }

    @Override
    public void spawnOriginalMobs(WorldGenRegion level) {
    }

    @Override
    public void createStructures(RegistryAccess registryAccess, ChunkGeneratorStructureState structureState, StructureManager structureManager, ChunkAccess chunk, StructureTemplateManager structureTemplateManager) {
    }

    @Override
    public void createReferences(WorldGenLevel level, StructureManager structureManager, ChunkAccess chunk) {
    }

    @Override
    public int getMinY() {
        // The cube is centred on the origin.
        return -settings.halfSize();
    }

    @Override
    public int getGenDepth() {
        return settings.size();
    }

    @Override
    public int getSeaLevel() {
        // The top face's solid surface.
        return settings.solidHalf();
    }

    private boolean onTopFace(int x, int z) {
        int half = settings.solidHalf();
        // Half-open on both axes: with a half of 64, x and z run from -64 to 63.
        return x >= -half && x < half && z >= -half && z < half;
    }

    /**
     * The height just above the top face's surface at ({@code x}, {@code z}), read from
     * {@link CubeTerrain#surfaceTop}. Off the top face, or where the column reports no
     * surface, this is the level's minimum build height; before the terrain is built it
     * is the solid half-size.
     */
    public int topSurface(int x, int z, LevelHeightAccessor level) {
        if (!onTopFace(x, z)) {
            return level.getMinBuildHeight();
        }
        // Read the field without building, so this works before any random state is known.
        CubeTerrain terrain = this.terrain;
        if (terrain == null) {
            return settings.solidHalf();
        }
        int surfaceTop = terrain.surfaceTop(CubeFrame.UP, x, z);
        // The column reports no surface with this value.
        return surfaceTop == CubeTerrain.NO_SURFACE ? level.getMinBuildHeight() : surfaceTop + 1;
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        // Build first so topSurface does not fall back to the solid half-size.
        terrain(randomState); // ensure built even when queried before fill
        return topSurface(x, z, level);
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState randomState) {
        terrain(randomState);
        int top = topSurface(x, z, level);
        // A plain grass/dirt/stone column topped by air.
        BlockState[] column = new BlockState[24];
        for (int i = 0; i < column.length; i++) {
            // Indices 0-18 are stone, 19-21 dirt, 22 grass and 23 air.
            int depth = column.length - 2 - i; // 0 = surface
            column[i] = depth < 0 ? Blocks.AIR.defaultBlockState()
                    : depth == 0 ? Blocks.GRASS_BLOCK.defaultBlockState()
                    : depth < 4 ? Blocks.DIRT.defaultBlockState() : Blocks.STONE.defaultBlockState();
        }
        // The base sits at top - 23, so the grass lands at y = top - 1 and the single air block at
        // top.
        return new NoiseColumn(top - column.length + 1, column);
    }

    @Override
    public int getSpawnHeight(LevelHeightAccessor level) {
        return topSurface(0, 0, level);
    }

    @Override
    public void addDebugScreenInfo(List<String> info, RandomState randomState, BlockPos pos) {
        CubeFrame frame = CubeFrame.ofBlock(pos.getX(), pos.getY(), pos.getZ());
        int u = frame.localBlockX(pos.getX(), pos.getY(), pos.getZ());
        int w = frame.localBlockY(pos.getX(), pos.getY(), pos.getZ());
        int v = frame.localBlockZ(pos.getX(), pos.getY(), pos.getZ());
        CubeTerrain terrain = this.terrain;
        // Positive when the block is below its face's surface.
        String depth = terrain == null ? "?" : Integer.toString(terrain.surfaceTop(frame, u, v) - w);
        info.add(String.format(Locale.ROOT, "Cube face %s local %d %d %d depth %s", frame.name().toLowerCase(Locale.ROOT), u, w, v, depth));
        // The solid width is shown in full as twice the half-size; gravity is sampled at the
        // block's centre.
        info.add(String.format(Locale.ROOT, "Cube size %d solid %d gravity %s %s", settings.size(), settings.solidHalf() * 2, settings.gravity().getSerializedName(), gravity.describe(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5)));
    }

    @Override
    public int cubeDepth(int cubeX, int cubeY, int cubeZ) {
        CubeTerrain terrain = this.terrain;
        // 0 until the model has been built.
        return terrain == null ? 0 : terrain.cubeDepth(cubeX, cubeY, cubeZ);
    }

    @Override
    public int @Nullable [] columnGround(int chunkX, int chunkZ) {
        CubeTerrain terrain = this.terrain;
        // null until the model has been built.
        return terrain == null ? null : terrain.columnGround(chunkX, chunkZ);
    }

    public BlockPos worldSpawn(LevelHeightAccessor level) {
        return new BlockPos(0, topSurface(0, 0, level), 0);
    }

    /**
     * A standing spot at or near {@code near}: positions off the top face are moved to the
     * origin column; the loaded chunk's motion-blocking heightmap is used when it gives a
     * height inside the build range, and the generator's {@link #topSurface} otherwise.
     */
    public BlockPos standingNear(ServerLevel level, BlockPos near) {
        bindLevel(level);
        int x = near.getX();
        int z = near.getZ();
        // Positions off the top face fall back to the origin column rather than being clamped to
        // the face edge.
        if (!onTopFace(x, z)) {
            x = 0;
            z = 0;
        }
        // An arithmetic shift floors for negatives: x = -1 gives chunk -1.
        ChunkPos chunkPos = new ChunkPos(x >> 4, z >> 4);
        if (level.hasChunk(chunkPos.x, chunkPos.z)) {
            int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            // Heights at the build bounds are rejected, so a column with nothing in it at the
            // bottom limit uses the generator's surface.
            if (surface > level.getMinBuildHeight() && surface < level.getMaxBuildHeight()) {
                return new BlockPos(x, surface, z);
            }
        }
        // No usable loaded height here: fall back to the generator's surface.
        return new BlockPos(x, topSurface(x, z, level), z);
    }
}
