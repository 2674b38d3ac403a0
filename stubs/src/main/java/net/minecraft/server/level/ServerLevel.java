// Stand-in for Minecraft's ServerLevel, not the real one: a server-side level with its chunk source, server, players, entities and game time; its tick ticks the chunk source (random ticks and spawning in each loaded column) and then the entities whose position is entity-ticking.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelStorageSource;

public class ServerLevel extends Level {
    private final ServerChunkCache chunkSource;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final List<Entity> entities = new ArrayList<>();
    private final GameRules gameRules = new GameRules();
    private final StructureManager structureManager = new StructureManager();
    private final StructureTemplateManager structureTemplates = new StructureTemplateManager();
    private MinecraftServer server;
    private long subTickCount;
    private BlockPos spawn = BlockPos.ZERO;

    public ServerLevel(MinecraftServer server, LevelStorageSource.LevelStorageAccess levelStorageAccess, ResourceKey<Level> dimension,
            LevelStem levelStem, RandomState randomState) {
        super(dimension, levelStem.type(), false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this, levelStem.generator(), randomState);
        chunkSource.bind(this);
        if (levelStorageAccess != null) chunkSource.chunkMap.storageFolder = levelStorageAccess.getDimensionPath(dimension).resolve("region");
    }

    public ServerLevel(LevelStorageSource.LevelStorageAccess levelStorageAccess, ResourceKey<Level> dimension, DimensionType dimensionType,
            ChunkGenerator generator, RandomState randomState) {
        this(null, levelStorageAccess, dimension, new LevelStem(Holder.direct(dimensionType), generator), randomState);
    }

    public void onStructureStartsAvailable(ChunkAccess chunk) {
    }

    /**
     * This does nothing here. The game clears the column's block entities and unregisters its tick
     * containers from the level when it unloads.
     */
    public void unload(LevelChunk chunk) {
    }

    public void close() {
    }

    public void tick(BooleanSupplier hasTimeLeft) {
        tickTime();
        chunkSource.tick(hasTimeLeft, true);
        for (Entity entity : List.copyOf(entities)) {
            if (!entity.isRemoved() && !entity.isPassenger() && isPositionEntityTicking(entity.blockPosition())) tickNonPassenger(entity);
        }
    }

    public void tickChunk(LevelChunk chunk, int randomTickSpeed) {
        ProfilerFiller profiler = getProfiler();
        // The thunder and ice-and-snow stages are only profiler markers here. In those stages the
        // game strikes lightning during storms and places snow and ice.
        profiler.push("thunder");
        profiler.popPush("iceandsnow");
        profiler.popPush("tickBlocks");
        if (randomTickSpeed > 0) {
            int minX = chunk.getPos().getMinBlockX();
            int minZ = chunk.getPos().getMinBlockZ();
            LevelChunkSection[] sections = chunk.getSections();
            for (int i = 0; i < sections.length; i++) {
                LevelChunkSection section = sections[i];
                if (!section.isRandomlyTicking()) continue;
                int minY = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(i));
                for (int n = 0; n < randomTickSpeed; n++) {
                    BlockPos pos = getBlockRandomPos(minX, minY, minZ, 15);
                    profiler.push("randomTick");
                    BlockState state = section.getBlockState(pos.getX() - minX, pos.getY() - minY, pos.getZ() - minZ);
                    if (state.isRandomlyTicking()) state.randomTick(this, pos, random);
                    FluidState fluid = state.getFluidState();
                    if (fluid.isRandomlyTicking()) fluid.randomTick(this, pos, random);
                    profiler.pop();
                }
            }
        }
        profiler.pop();
    }

    public void tickNonPassenger(Entity entity) {
        entity.tickCount++;
        entity.tick();
    }

    /**
     * Any loaded column counts as entity-ticking here. The game requires the column's ticket level
     * to reach entity ticking.
     */
    public boolean isPositionEntityTicking(BlockPos pos) {
        return hasChunkAt(pos);
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public void setServer(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public List<ServerPlayer> players() {
        return players;
    }

    @Override
    public RegistryAccess registryAccess() {
        return server == null ? null : server.registryAccess();
    }

    public void addNewPlayer(ServerPlayer player) {
        players.add(player);
        chunkSource.chunkMap.updatePlayerStatus(player, true);
    }

    public void removePlayerImmediately(ServerPlayer player) {
        players.remove(player);
        chunkSource.chunkMap.updatePlayerStatus(player, false);
    }

    public void tickTime() {
        gameTime++;
    }

    public long nextSubTickCount() {
        return subTickCount++;
    }

    /**
     * This is always 0 here. The game returns the world seed from the server's world options.
     */
    public long getSeed() {
        return 0L;
    }

    public int getSeaLevel() {
        return chunkSource.getGenerator().getSeaLevel();
    }

    public BlockPos getSharedSpawnPos() {
        return spawn;
    }

    /**
     * The angle is dropped here. The game stores it with the spawn position.
     */
    public void setDefaultSpawnPos(BlockPos pos, float angle) {
        spawn = pos;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public ThreadedLevelLightEngine getLightEngine() {
        return chunkSource.getLightEngine();
    }

    public int getBrightness(LightLayer layer, BlockPos pos) {
        return getLightEngine().getLayerListener(layer).getLightValue(pos);
    }

    public BiomeManager getBiomeManager() {
        return new BiomeManager(this::getUncachedNoiseBiome);
    }

    public Holder<Biome> getUncachedNoiseBiome(int x, int y, int z) {
        return chunkSource.getGenerator().getBiomeSource().getNoiseBiome(x, y, z, chunkSource.randomState().sampler());
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    public StructureTemplateManager getStructureManager() {
        return structureTemplates;
    }

    public boolean addFreshEntity(Entity entity) {
        return entities.add(entity);
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> List<? extends T> getEntities(EntityType<T> type, Predicate<? super T> predicate) {
        return entities.stream().filter(entity -> entity.getType() == type && !entity.isRemoved()).map(entity -> (T) entity).filter(predicate).toList();
    }

    /**
     * Entities created during generation are discarded here by closing the stream. The game adds
     * them to the level.
     */
    public void addWorldGenChunkEntities(Stream<Entity> entities) {
        entities.close();
    }
}
