// Stand-in for Minecraft's WorldGenRegion, not the real one: the chunk area a generation step works on; reads and writes go to its chunks.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final StaticCache2D<GenerationChunkHolder> cache;
    private final ChunkAccess center;

    public WorldGenRegion(ServerLevel level, StaticCache2D<GenerationChunkHolder> cache, ChunkStep generatingStep, ChunkAccess center) {
        this.level = level;
        this.cache = cache;
        this.center = center;
    }

    @Override
    public ServerLevel getLevel() {
        return level;
    }

    @Override
    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public ChunkAccess getChunk(int chunkX, int chunkZ) {
        return getChunk(chunkX, chunkZ, ChunkStatus.EMPTY, true);
    }

    /**
     * Ignores requiredStatus and requireChunk and gives null for a chunk outside the cache or not
     * held, where Minecraft throws when requireChunk is true.
     */
    public ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus requiredStatus, boolean requireChunk) {
        if (chunkX == center.getPos().x && chunkZ == center.getPos().z) return center;
        try {
            GenerationChunkHolder holder = cache.get(chunkX, chunkZ);
            return holder == null ? null : holder.getLatestChunk();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return getChunk(chunkX, chunkZ, ChunkStatus.EMPTY, false) != null;
    }

    /**
     * Only checks that the chunk can be reached, while Minecraft also limits writes to the step's
     * write radius around the center.
     */
    public boolean ensureCanWrite(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.EMPTY, false) != null;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        ChunkAccess chunk = getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        ChunkAccess chunk = getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!ensureCanWrite(pos)) return false;
        getChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state, false);
        return true;
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        ChunkAccess chunk = getChunk(x >> 4, z >> 4);
        return chunk == null ? getMinBuildHeight() : chunk.getHeight(type, x & 15, z & 15) + 1;
    }

    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        ChunkAccess chunk = getChunk(QuartPos.toSection(quartX), QuartPos.toSection(quartZ), ChunkStatus.EMPTY, false);
        return chunk != null ? chunk.getNoiseBiome(quartX, quartY, quartZ) : level.getUncachedNoiseBiome(quartX, quartY, quartZ);
    }

    public BiomeManager getBiomeManager() {
        return new BiomeManager(this::getNoiseBiome);
    }

    /**
     * Drops the entity and still reports success, unlike Minecraft, which adds it to the chunk it
     * stands in.
     */
    public boolean addFreshEntity(Entity entity) {
        return true;
    }

    public int getSeaLevel() {
        return level.getSeaLevel();
    }

    public DimensionType dimensionType() {
        return level.dimensionType();
    }

    @Override
    public int getMinBuildHeight() {
        return level.getMinBuildHeight();
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }
}
