// Stand-in for Minecraft's ServerChunkCache, not the real one: a server level's chunk source, holding its generator, chunk map, light engine and region and player tickets; its tick loads and drops columns and then, in each loaded column, spawns and random-ticks.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.NaturalSpawner;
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
    private final List<Ticket<?>> tickets = new ArrayList<>();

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
        LongOpenHashSet wanted = new LongOpenHashSet();
        for (Ticket<?> ticket : tickets) {
            // The ticket distance is used directly as a square radius of columns to keep loaded.
            // The game turns it into a ticket level that propagates outward.
            for (int x = -ticket.distance(); x <= ticket.distance(); x++) {
                for (int z = -ticket.distance(); z <= ticket.distance(); z++) wanted.add(ChunkPos.asLong(ticket.pos().x + x, ticket.pos().z + z));
            }
        }
        for (ServerPlayer player : chunkMap.playerMap.keySet()) {
            int radius = chunkMap.getPlayerViewDistance(player);
            ChunkPos center = player.chunkPosition();
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) wanted.add(ChunkPos.asLong(center.x + x, center.z + z));
            }
        }
        chunkMap.updateColumns(wanted);
        for (ServerPlayer player : chunkMap.playerMap.keySet()) chunkMap.updateChunkTracking(player);
        if (tickChunks) tickChunks();
    }

    private void tickChunks() {
        int randomTickSpeed = level.getGameRules().getInt(GameRules.RULE_RANDOMTICKING);
        List<LevelChunk> ticking = new ArrayList<>();
        for (ChunkHolder holder : chunkMap.holders.values()) {
            if (holder.getLatestChunk() instanceof LevelChunk chunk) ticking.add(chunk);
        }
        // Columns are visited in map order here. The game shuffles the list first, so no column is
        // always served first.
        for (LevelChunk chunk : ticking) {
            NaturalSpawner.spawnForChunk(level, chunk, ticking.size());
            level.tickChunk(chunk, randomTickSpeed);
        }
    }

    public void save(boolean flush) {
        chunkMap.saveAllChunks(flush);
    }

    /**
     * This does nothing here, so light changes reach no client. The game tells the column's holder
     * which section changed, so that its light is sent to players.
     */
    @Override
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

    /**
     * This is always 0 here. The game counts the tasks queued on its main-thread executor.
     */
    public int getPendingTasksCount() {
        return 0;
    }

    public void setViewDistance(int viewDistance) {
        chunkMap.setServerViewDistance(viewDistance);
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.add(new Ticket<>(type, pos, distance, value));
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.remove(new Ticket<>(type, pos, distance, value));
    }

    private record Ticket<T>(TicketType<T> type, ChunkPos pos, int distance, T value) {
    }
}
