// Stand-in for Distant Horizons' ServerApi, not the real one: at the server's start binds DH's view of the game (healthy while the server runs) and makes DH's world (a server world, or with a single-player client a client-server one); a loaded level wrapper gets its DH level and fires the level-load event to the bound handlers; a joining player gets a state and a level-change event (from its level to itself), as does a player whose level changes; each tick asks a level's registered generator for a little LOD data around its spawn (one request at a time, a few in all) and counts what comes back.
package com.seibel.distanthorizons.core.api.internal;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiDistantGeneratorMode;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGenerationStep;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.interfaces.factories.IDhApiWrapperFactory;
import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiCubicWorldGenerator;
import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGenerator;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelLoadEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;
import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;
import com.seibel.distanthorizons.api.objects.data.IDhApiFullDataSource;
import com.seibel.distanthorizons.core.dependencyInjection.SingletonInjector;
import com.seibel.distanthorizons.core.level.AbstractDhServerLevel;
import com.seibel.distanthorizons.core.level.DhClientLevel;
import com.seibel.distanthorizons.core.level.IDhLevel;
import com.seibel.distanthorizons.core.multiplayer.server.ServerPlayerState;
import com.seibel.distanthorizons.core.world.DhClientServerWorld;
import com.seibel.distanthorizons.core.world.DhServerWorld;
import com.seibel.distanthorizons.core.wrapperInterfaces.minecraft.IMinecraftSharedWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.misc.IServerPlayerWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IServerLevelWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

public class ServerApi {
    public static final ServerApi INSTANCE = new ServerApi();
    public static final int REQUESTS_PER_LEVEL = 4;
    public static final int LOD_WIDTH = 64;

    public final List<IServerLevelWrapper> loadedLevels = new CopyOnWriteArrayList<>();
    public final Map<IServerLevelWrapper, Counts> counts = new ConcurrentHashMap<>();
    public volatile int playerLevelChanges;
    private ExecutorService pool;
    private Function<ServerLevel, ? extends IServerLevelWrapper> levelWrappers;

    public static final class Counts {
        public volatile boolean busy;
        public volatile int sent, answered, failed, columns, dataPoints, sections, terrainPoints;
        public volatile int terrainTop = Integer.MIN_VALUE;
    }

    /** DH's block wrapper: the block state it stands for. */
    public record BlockStateWrapper(BlockState state) implements IDhApiBlockStateWrapper {
        @Override
        public String getSerialString() {
            return String.valueOf(state);
        }
    }

    public static boolean hasCubicApi() {
        return ServerApi.class.getClassLoader().getResource("com/seibel/distanthorizons/api/methods/cubic/DhApiCubic.class") != null;
    }

    /** The server started: DH's view of it and DH's world, with {@code levelWrappers} wrapping a server level as this loader's DH does. */
    public void serverLoadEvent(MinecraftServer server, Function<ServerLevel, ? extends IServerLevelWrapper> levelWrappers) {
        this.levelWrappers = levelWrappers;
        SingletonInjector.INSTANCE.bound.put(IMinecraftSharedWrapper.class, (IMinecraftSharedWrapper) server::isRunning);
        SharedApi.currentWorld = server.isDedicatedServer() ? new DhServerWorld() : new DhClientServerWorld();
    }

    public void serverLevelLoadEvent(IServerLevelWrapper level) {
        if (DhApi.Delayed.wrapperFactory == null) DhApi.Delayed.wrapperFactory = new IDhApiWrapperFactory() {
            @Override
            public IDhApiBlockStateWrapper getBlockStateWrapper(Object[] objects, IDhApiLevelWrapper levelWrapper) {
                return new BlockStateWrapper((BlockState) objects[0]);
            }

            @Override
            public IDhApiBiomeWrapper getBiomeWrapper(Object[] objects, IDhApiLevelWrapper levelWrapper) {
                return new IDhApiBiomeWrapper() {
                };
            }
        };
        ((DhServerWorld) SharedApi.currentWorld).getOrLoadLevel(level);
    }

    /** The DH world loaded a level: the API's level-load event. */
    public void levelLoaded(IServerLevelWrapper level) {
        loadedLevels.add(level);
        counts.put(level, new Counts());
        DhApiEventParam<DhApiLevelLoadEvent.EventParam> param = new DhApiEventParam<>(new DhApiLevelLoadEvent.EventParam(level));
        for (Object handler : DhApi.events.handlers.getOrDefault(DhApiLevelLoadEvent.class, List.of())) {
            ((DhApiLevelLoadEvent) handler).onLevelLoad(param);
        }
    }

    /** A player joined: its state, then the level-change event from its level to the same level. */
    public void serverPlayerJoinEvent(IServerPlayerWrapper player) {
        ServerLevel level = ((ServerPlayer) player.getWrappedMcObject()).serverLevel();
        ((DhServerWorld) SharedApi.currentWorld).addPlayer(new ServerPlayerState(player, level));
        IServerLevelWrapper wrapper = levelWrappers.apply(level);
        serverPlayerLevelChangeEvent(player, wrapper, wrapper);
    }

    public void serverTickEvent() {
        if (SharedApi.currentWorld instanceof DhServerWorld world) {
            for (ServerPlayerState state : world.players()) {
                ServerLevel level = ((ServerPlayer) state.serverPlayer.getWrappedMcObject()).serverLevel();
                if (level == state.lastLevel) continue;
                IServerLevelWrapper origin = levelWrappers.apply((ServerLevel) state.lastLevel);
                state.lastLevel = level;
                serverPlayerLevelChangeEvent(state.serverPlayer, origin, levelWrappers.apply(level));
            }
        }
        for (IServerLevelWrapper level : loadedLevels) {
            IDhApiWorldGenerator generator = DhApi.worldGenOverrides.overrides.get(level);
            Counts count = counts.get(level);
            // Unlike Distant Horizons, which generates LODs around where players are, this stub
            // asks each level's registered generator for at most REQUESTS_PER_LEVEL LODs, all near
            // the world spawn. It sends only one request at a time: busy stays set until finished
            // clears it.
            if (generator == null || count.busy || count.sent >= REQUESTS_PER_LEVEL) continue;
            if (pool == null) pool = Executors.newFixedThreadPool(2, task -> {
                Thread thread = new Thread(task, "DH world gen");
                thread.setDaemon(true);
                return thread;
            });
            int n = count.sent++;
            count.busy = true;
            BlockPos spawn = ((ServerLevel) level.getWrappedMcObject()).getSharedSpawnPos();
            // The request number n picks one cell of a 2x2 block of 64-block LODs. For example,
            // with spawn X = 100, floorDiv(68, 64) = 1, so n = 0 and 2 give lodX 1, while n = 1
            // and 3 give lodX 2. In the same way, n >> 1 steps lodZ.
            int lodX = Math.floorDiv(spawn.getX() - LOD_WIDTH / 2, LOD_WIDTH) + (n & 1);
            int lodZ = Math.floorDiv(spawn.getZ() - LOD_WIDTH / 2, LOD_WIDTH) + (n >> 1);
            DataSource source = new DataSource();
            boolean cubic = generator instanceof IDhApiCubicWorldGenerator && hasCubicApi();
            try {
                if (cubic) {
                    // A cubic request keeps the spawn's LOD column in X and Z and instead steps in
                    // Y, from two sections below the spawn's section to one above it. For example,
                    // spawn Y = 70 gives sections 1 + n - 2, that is -1, 0, 1 and 2 for n = 0 to
                    // 3.
                    int lodY = Math.floorDiv(spawn.getY(), LOD_WIDTH) + n - 2;
                    lodX = Math.floorDiv(spawn.getX(), LOD_WIDTH);
                    lodZ = Math.floorDiv(spawn.getZ(), LOD_WIDTH);
                    ((IDhApiCubicWorldGenerator) generator).generateCubicLod(lodX * 4, lodZ * 4, lodY * LOD_WIDTH, LOD_WIDTH, lodX, lodY, lodZ,
                                    (byte) 0, source, EDhApiDistantGeneratorMode.FEATURES, pool, data -> received(count, data, true, lodY * LOD_WIDTH))
                            .whenComplete((done, error) -> finished(count, error));
                } else {
                    generator.generateLod(lodX * 4, lodZ * 4, lodX, lodZ, (byte) 0, source, EDhApiDistantGeneratorMode.FEATURES, pool,
                            data -> received(count, data, false, level.getMinHeight())).whenComplete((done, error) -> finished(count, error));
                }
            } catch (RuntimeException e) {
                finished(count, e);
            }
        }
    }

    /** An answer, its heights counted from {@code baseY}. */
    private static void received(Counts count, IDhApiFullDataSource data, boolean section, int baseY) {
        synchronized (count) {
            count.answered++;
            if (section) count.sections++;
            for (int x = 0; x < data.getWidthInDataColumns(); x++) {
                for (int z = 0; z < data.getWidthInDataColumns(); z++) {
                    List<DhApiTerrainDataPoint> points = data.getApiDataPointColumn(x, z);
                    if (points == null || points.isEmpty()) continue;
                    count.columns++;
                    count.dataPoints += points.size();
                    for (DhApiTerrainDataPoint point : points) {
                        // Only blocks wrapped by this stub's own factory are counted; any point
                        // carrying another wrapper type, or air, is skipped. Heights are offset by
                        // baseY, which is the section's bottom for cubic answers and the level's
                        // minimum height otherwise.
                        if (!(point.blockStateWrapper instanceof BlockStateWrapper block) || block.state().isAir()) continue;
                        count.terrainPoints++;
                        count.terrainTop = Math.max(count.terrainTop, baseY + point.topYBlockPos);
                    }
                }
            }
        }
    }

    private static void finished(Counts count, Throwable error) {
        if (error != null) {
            count.failed++;
            System.out.println("DH world generation request failed: " + error);
        }
        count.busy = false;
    }

    public List<String> facts() {
        List<String> lines = new ArrayList<>();
        lines.add("Distant Horizons (stand-in): " + (hasCubicApi() ? "with the cubic API" : "stock, no cubic API") + ", "
                + loadedLevels.size() + " level(s) loaded");
        for (IServerLevelWrapper level : loadedLevels) {
            IDhApiWorldGenerator generator = DhApi.worldGenOverrides.overrides.get(level);
            Counts count = counts.get(level);
            lines.add(level.getDhIdentifier() + " (Y " + level.getMinHeight() + ".." + level.getMaxHeight() + "): generator "
                    + (generator == null ? "none registered" : generator.getClass().getName()) + ", requests " + count.sent + " sent, "
                    + count.answered + " answered, " + count.failed + " failed, " + count.sections + " cubic sections, "
                    + count.columns + " data columns, " + count.dataPoints + " data points, " + count.terrainPoints + " of them not air"
                    + (count.terrainPoints == 0 ? "" : " (up to Y " + count.terrainTop + ")"));
        }
        if (SharedApi.currentWorld instanceof DhServerWorld world) {
            for (ServerPlayerState state : world.players()) {
                IServerLevelWrapper level = state.serverPlayer.getLevel();
                List<String> holding = new ArrayList<>();
                for (IDhLevel dhLevel : world.getAllLoadedLevels()) {
                    if (dhLevel instanceof AbstractDhServerLevel server && server.players.contains(state.serverPlayer)) {
                        holding.add(dhLevel.getLevelWrapper().getDhIdentifier());
                    }
                }
                lines.add("Player " + ((ServerPlayer) state.serverPlayer.getWrappedMcObject()).getScoreboardName() + ": level "
                        + level.getDhIdentifier() + " (Y " + level.getMinHeight() + ".." + level.getMaxHeight() + "), in DH level(s) " + holding);
            }
        }
        if (SharedApi.currentWorld instanceof DhClientServerWorld world) {
            for (IDhLevel dhLevel : world.getAllLoadedLevels()) {
                if (!(dhLevel instanceof DhClientLevel level)) continue;
                lines.add("Client level " + level.getLevelWrapper().getDhIdentifier() + " (Y " + level.minY + ".." + level.maxY + ", ceiling "
                        + level.ceiling + "): " + (level.tree == null ? 0 : level.tree.passesStarted) + " LOD retrieval passes");
            }
        }
        SharedApi.ChunkUpdate update = SharedApi.INSTANCE.lastChunkUpdate;
        lines.add("Chunk updates: " + SharedApi.INSTANCE.chunkUpdateCount + (update == null ? "" : ", the last column [" + update.pos().x + ", "
                + update.pos().z + "] of " + update.level().getDhIdentifier() + ": build Y " + update.minBuildHeight() + ".."
                + update.maxBuildHeight() + " (height " + update.height() + "), non-empty Y " + update.minNonEmptyHeight() + ".."
                + update.maxNonEmptyHeight() + ", heightmaps up to solid " + update.solidTop() + ", light-blocking " + update.lightBlockingTop()));
        return lines;
    }

    /** DH moves the player from its DH level of the origin to that of the destination. */
    public void serverPlayerLevelChangeEvent(IServerPlayerWrapper player, IServerLevelWrapper origin, IServerLevelWrapper destination) {
        playerLevelChanges++;
        DhServerWorld world = (DhServerWorld) SharedApi.currentWorld;
        if (world.getLevel(origin) instanceof AbstractDhServerLevel level) level.removePlayer(player);
        if (world.getOrLoadLevel(destination) instanceof AbstractDhServerLevel level) level.addPlayer(player);
    }

    public static final class DataSource implements IDhApiFullDataSource {
        private final List<List<DhApiTerrainDataPoint>> columns = new ArrayList<>();

        public DataSource() {
            for (int i = 0; i < LOD_WIDTH * LOD_WIDTH; i++) columns.add(null);
        }

        @Override
        public int getWidthInDataColumns() {
            return LOD_WIDTH;
        }

        @Override
        public void setApiDataPointColumn(int relX, int relZ, EDhApiWorldGenerationStep worldGenStep, List<DhApiTerrainDataPoint> dataPoints) {
            columns.set(relX * LOD_WIDTH + relZ, dataPoints);
        }

        @Override
        public List<DhApiTerrainDataPoint> getApiDataPointColumn(int relX, int relZ) {
            return columns.get(relX * LOD_WIDTH + relZ);
        }
    }
}
