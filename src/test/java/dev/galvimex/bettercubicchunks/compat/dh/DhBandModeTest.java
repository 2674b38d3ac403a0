package dev.galvimex.bettercubicchunks.compat.dh;

import static org.junit.jupiter.api.Assertions.*;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiDistantGeneratorMode;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGenerationStep;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.interfaces.factories.IDhApiWrapperFactory;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelLoadEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;
import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;
import com.seibel.distanthorizons.api.objects.data.IDhApiFullDataSource;
import com.seibel.distanthorizons.common.wrappers.world.ServerLevelWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IServerLevelWrapper;

import dev.galvimex.bettercubicchunks.CubeWorlds;
import dev.galvimex.bettercubicchunks.InGame;
import dev.galvimex.bettercubicchunks.fabric.BetterCubicChunksFabric;
import dev.galvimex.bettercubicchunks.server.ICubicServerLevel;
import dev.galvimex.bettercubicchunks.worldgen.cube.CubeWorldGenerator;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Stock Distant Horizons (no cubic API): LOD bands. The helpers serve DhCubicModeTest too. */
@ExtendWith(InGame.class)
@InGame.Mods({"distanthorizons"})
class DhBandModeTest {
    static final MappedRegistry<Biome> BIOMES = new MappedRegistry<>(Registries.BIOME);
    private static MinecraftServer server;

    record Block(BlockState state) implements IDhApiBlockStateWrapper {
        public String getSerialString() {
            return state.toString();
        }
    }

    record Source(int width, Map<Integer, List<DhApiTerrainDataPoint>> columns) implements IDhApiFullDataSource {
        Source() {
            this(64, new HashMap<>());
        }

        public int getWidthInDataColumns() {
            return width;
        }

        public void setApiDataPointColumn(int x, int z, EDhApiWorldGenerationStep step, List<DhApiTerrainDataPoint> points) {
            columns.put(x * width + z, points);
        }

        public List<DhApiTerrainDataPoint> getApiDataPointColumn(int x, int z) {
            return columns.get(x * width + z);
        }
    }

    /** The Fabric entrypoint on a game with DH (stock: without its cubic API); DH's block wrappers carry the state. */
    static synchronized void start(boolean stock) throws ReflectiveOperationException {
        if (server != null) return;
        if (stock) {
            Field available = DhCubicSupport.class.getDeclaredField("available");
            available.setAccessible(true);
            available.set(null, false);
        }
        new BetterCubicChunksFabric().onInitialize();
        DhApi.Delayed.wrapperFactory = new IDhApiWrapperFactory() {
            public IDhApiBlockStateWrapper getBlockStateWrapper(Object[] objects, IDhApiLevelWrapper level) {
                return new Block((BlockState) objects[0]);
            }

            public IDhApiBiomeWrapper getBiomeWrapper(Object[] objects, IDhApiLevelWrapper level) {
                return new IDhApiBiomeWrapper() {};
            }
        };
        BIOMES.register(Biomes.PLAINS, new Biome());
        server = new MinecraftServer(new RegistryAccess.ImmutableRegistryAccess(List.of(BIOMES)), false);
    }

    /** A level of a 512-block cube world, its dimension type tagged cubic or not. */
    static ServerLevel level(String name, boolean cubic, int minY, int height) throws Exception {
        ServerLevel level = CubeWorlds.level(server, BIOMES.asLookup(), name, cubic, minY, height);
        if (cubic) ((ICubicServerLevel) level).bcc$cubic();
        return level;
    }

    /** DH's level-load event for the level's wrapper; returns the generator registered for it. */
    static Object loadInDh(ServerLevel level) {
        IServerLevelWrapper wrapper = ServerLevelWrapper.getWrapper(level);
        DhApi.events.handlers.getOrDefault(DhApiLevelLoadEvent.class, List.of()).forEach(handler -> ((DhApiLevelLoadEvent) handler)
                .onLevelLoad(new DhApiEventParam<>(new DhApiLevelLoadEvent.EventParam(wrapper))));
        return DhApi.worldGenOverrides.overrides.get(wrapper);
    }

    /**
     * Checks that data columns 0..15 of the source hold chunk (0, 0) of the level's cube-world terrain from minY up to
     * maxY, runs counted from minY, top down; {@code overAir} tells what may stand in for air. Returns the solid blocks.
     */
    static int matchesTerrain(ServerLevel level, IDhApiFullDataSource source, int minY, int maxY, Predicate<BlockState> overAir) {
        ProtoChunk expected = new ProtoChunk(new ChunkPos(0, 0), UpgradeData.EMPTY,
                LevelHeightAccessor.create(level.getMinBuildHeight(), level.getHeight()), BIOMES, null);
        ((CubeWorldGenerator) level.getChunkSource().getGenerator()).terrainIfKnown()
                .fill(expected, BIOMES, BIOMES.getHolderOrThrow(Biomes.PLAINS));
        int ground = 0;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int y = maxY;
                for (DhApiTerrainDataPoint point : source.getApiDataPointColumn(x, z)) {
                    assertEquals(y, minY + point.topYBlockPos, "runs cover the column top down");
                    for (y--; y >= minY + point.bottomYBlockPos; y--) {
                        BlockState want = expected.getBlockState(new BlockPos(x, y, z)), have = ((Block) point.blockStateWrapper).state();
                        if (!want.isAir()) ground++;
                        assertTrue(have == want || want.isAir() && overAir.test(have), x + "," + y + "," + z + ": " + have + " for " + want);
                    }
                    y++;
                }
                assertEquals(minY, y);
            }
        }
        return ground;
    }

    @Test
    void aLoadedCubicLevelGetsTheBandGeneratorWhichEncodesTheCubeWorldTerrain() throws Exception {
        start(true);
        ServerLevel level = level("lod", true, -256, 512);
        assertNull(loadInDh(level("flat", false, -256, 512)));
        Source source = new Source();
        ExecutorService pool = Executors.newFixedThreadPool(4);
        Source[] got = new Source[1];
        ((BccDhWorldGenerator) loadInDh(level)).generateLod(0, 0, 0, 0, (byte) 0, source, EDhApiDistantGeneratorMode.FEATURES,
                pool, s -> got[0] = (Source) s).get(120, TimeUnit.SECONDS);
        pool.shutdown();
        assertSame(source, got[0]);
        Set<Object> plants = Set.of(Blocks.SHORT_GRASS, Blocks.DANDELION, Blocks.POPPY, Blocks.FERN, Blocks.OXEYE_DAISY);
        assertTrue(matchesTerrain(level, source, -256, 256, s -> plants.contains(s.getBlock())) > 0);
    }

    @Test
    void aPlayersBandFollowsTheirHeightWithTheSwitchMargin() throws Exception {
        start(true);
        ServerLevel level = level("tall", true, -8192, 16384);
        ServerPlayer player = new ServerPlayer(level);
        player.connection = new ServerGamePacketListenerImpl(new Connection(null));
        player.connection.player = player;
        level.players().add(player);
        // Band 1 starts at Y 3760 (anchor -320, 4080 tall).
        int[][] steps = {{100, 0}, {3760 + 47, 0}, {3760 + 48, 1}, {3760 - 48, 1}, {3760 - 49, 0}, {20_000, 2}, {-9000, -2}};
        for (int[] step : steps) {
            player.setPos(8, step[0], 8);
            DhBandTracker.tick(level);
            IServerLevelWrapper wrapper = DhBandTracker.wrapperFor(player, level);
            assertEquals(step[1], DhBands.bandOf(wrapper), "at Y " + step[0]);
            if (step[1] == 0) assertSame(ServerLevelWrapper.getWrapper(level), wrapper);
            else assertEquals(DhBands.minY(level, step[1]), wrapper.getMinHeight());
        }
    }
}
