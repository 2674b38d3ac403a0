// Stand-in for Minecraft's ServerChunkCache, not the real one: a server level's chunk source, holding its generator, chunk map and light engine.
package net.minecraft.server.level;

import java.util.function.BooleanSupplier;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache extends ChunkSource {
    final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    public final ChunkMap chunkMap;
    private ThreadedLevelLightEngine lightEngine;

    public ServerChunkCache(ChunkGenerator generator, RandomState randomState) {
        this(null, generator, randomState);
    }

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, RandomState randomState) {
        this.level = level;
        this.generator = generator;
        this.randomState = randomState;
        this.chunkMap = createChunkMap();
    }

    void bind(ServerLevel level) {
        lightEngine = createLightEngine(level);
    }

    protected ChunkMap createChunkMap() {
        return new ChunkMap(level);
    }

    @Override
    public ServerLevel getLevel() {
        return level;
    }

    public void tick(BooleanSupplier hasTimeLeft, boolean tickChunks) {
    }

    public void onLightUpdate(LightLayer layer, SectionPos pos) {
    }

    protected ThreadedLevelLightEngine createLightEngine(ServerLevel level) {
        return new ThreadedLevelLightEngine(this, chunkMap, true);
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    public ThreadedLevelLightEngine getLightEngine() {
        return lightEngine;
    }

    public ChunkHolder addChunk(ChunkAccess chunk) {
        ChunkHolder holder = new ChunkHolder(chunk);
        chunkMap.holders.put(ChunkPos.asLong(chunk.getPos().x, chunk.getPos().z), holder);
        return holder;
    }

    @Override
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        ChunkHolder holder = chunkMap.holders.get(ChunkPos.asLong(chunkX, chunkZ));
        return holder != null && holder.getLatestChunk() instanceof LevelChunk chunk ? chunk : null;
    }

    public int getPendingTasksCount() {
        return 0;
    }

    public void setViewDistance(int viewDistance) {
        chunkMap.setServerViewDistance(viewDistance);
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
    }
}
