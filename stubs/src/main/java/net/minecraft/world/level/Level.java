// Stand-in for Minecraft's Level, not the real one: a world; block reads and writes go to its loaded chunks.
package net.minecraft.world.level;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    private static final ProfilerFiller PROFILER = new ProfilerFiller() {
    };
    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final Holder<DimensionType> dimensionTypeRegistration;
    private final WorldBorder worldBorder = new WorldBorder();
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, Holder<DimensionType> dimensionType, boolean isClientSide) {
        this.dimension = dimension;
        this.dimensionType = dimensionType == null ? null : dimensionType.value();
        this.dimensionTypeRegistration = dimensionType;
        this.isClientSide = isClientSide;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public abstract ChunkSource getChunkSource();

    /**
     * Always empty in this stub, while Minecraft lists the level's players.
     */
    public List<? extends Player> players() {
        return List.of();
    }

    /**
     * This stub gives null, while Minecraft gives the level's registries.
     */
    public RegistryAccess registryAccess() {
        return null;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    public Holder<DimensionType> dimensionTypeRegistration() {
        return dimensionTypeRegistration;
    }

    /**
     * Always 0 in this stub, while Minecraft reads the light engine.
     */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        return 0;
    }

    public long getGameTime() {
        return gameTime;
    }

    public ProfilerFiller getProfiler() {
        return PROFILER;
    }

    @Override
    public int getHeight() {
        return dimensionType.height();
    }

    @Override
    public int getMinBuildHeight() {
        return dimensionType.minY();
    }

    private LevelChunk chunkAt(BlockPos pos) {
        return getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return getChunkSource().getChunkNow(chunkX, chunkZ);
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return chunkAt(pos);
    }

    public boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public boolean isLoaded(BlockPos pos) {
        return hasChunkAt(pos);
    }

    public boolean hasChunkAt(int x, int z) {
        return hasChunk(x >> 4, z >> 4);
    }

    public ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        return getChunkSource().getChunkNow(chunkX, chunkZ);
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        LevelChunk chunk = chunkAt(pos);
        return chunk == null ? null : chunk.getNoiseBiome(QuartPos.fromBlock(pos.getX()), QuartPos.fromBlock(pos.getY()), QuartPos.fromBlock(pos.getZ()));
    }

    public BlockPos getBlockRandomPos(int x, int y, int z, int yMask) {
        return new BlockPos(x + random.nextInt(16), y + random.nextInt(yMask + 1), z + random.nextInt(16));
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public void blockEntityChanged(BlockPos pos) {
        if (hasChunkAt(pos)) getChunkAt(pos).setUnsaved(true);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = chunkAt(pos);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk chunk = chunkAt(pos);
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        LevelChunk chunk = chunkAt(pos);
        return chunk != null && chunk.setBlockState(pos, state, false) != null;
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return getChunkSource().getChunkNow(chunkX, chunkZ) != null;
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        LevelChunk chunk = getChunkSource().getChunkNow(x >> 4, z >> 4);
        return chunk == null ? getMinBuildHeight() : chunk.getHeight(type, x & 15, z & 15) + 1;
    }

    /**
     * This stub never traces the ray and always answers a miss at its end point, while Minecraft
     * returns the first block hit.
     */
    public BlockHitResult clip(ClipContext context) {
        Vec3 to = context.getTo();
        return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to.x, to.y, to.z));
    }

    /**
     * Always empty in this stub, while Minecraft returns the entities inside the box.
     */
    public List<Entity> getEntities(Entity except, AABB box) {
        return List.of();
    }

    public List<VoxelShape> getEntityCollisions(Entity entity, AABB box) {
        return List.of();
    }

    public Optional<BlockPos> findSupportingBlock(Entity entity, AABB box) {
        return Optional.empty();
    }

    public Stream<BlockState> getBlockStatesIfLoaded(AABB box) {
        Stream.Builder<BlockState> states = Stream.builder();
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    states.add(getBlockState(new BlockPos(x, y, z)));
                }
            }
        }
        return states.build();
    }
}
