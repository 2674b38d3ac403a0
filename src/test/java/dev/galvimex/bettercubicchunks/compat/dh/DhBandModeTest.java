/*
 * Tests the Distant Horizons plugin against stock DH, which offers no cubic API when the plugin
 * starts, so cube worlds are served to DH as vertical LOD bands. start() sets up the Fabric
 * entrypoint, the shared biome registry and a single static server once; the level helpers then
 * make levels, and loadInDh returns the generator DH registers for a level. The tests check that
 * only a cubic level gets the band generator and that its output matches the cube-world terrain.
 * They also check that a player joins into the DH level of its band and switches bands with a
 * margin, and that a changed column reaches DH with its band's heights.
 */
package dev.galvimex.bettercubicchunks.compat.dh;

import static org.junit.jupiter.api.Assertions.*;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiDistantGeneratorMode;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGenerationStep;
import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;
import com.seibel.distanthorizons.api.objects.data.IDhApiFullDataSource;
import com.seibel.distanthorizons.common.wrappers.misc.ServerPlayerWrapper;
import com.seibel.distanthorizons.common.wrappers.world.ServerLevelWrapper;
import com.seibel.distanthorizons.core.api.internal.ServerApi;
import com.seibel.distanthorizons.core.api.internal.SharedApi;
import com.seibel.distanthorizons.core.level.AbstractDhServerLevel;
import com.seibel.distanthorizons.core.world.DhServerWorld;
import com.seibel.distanthorizons.core.wrapperInterfaces.misc.IServerPlayerWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IServerLevelWrapper;

import dev.galvimex.bettercubicchunks.CubeWorlds;
import dev.galvimex.bettercubicchunks.InGame;
import dev.galvimex.bettercubicchunks.config.BccConfig;
import dev.galvimex.bettercubicchunks.fabric.BetterCubicChunksFabric;
import dev.galvimex.bettercubicchunks.server.CubicServerLevel;
import dev.galvimex.bettercubicchunks.server.ICubicServerLevel;
import dev.galvimex.bettercubicchunks.server.tracking.CubeTrackingView;
import dev.galvimex.bettercubicchunks.worldgen.cube.CubeWorldGenerator;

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
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.Heightmap;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Stock Distant Horizons (no cubic API, as the plugin sees it at the start): LOD bands. The helpers serve DhCubicModeTest too. */
@ExtendWith(InGame.class)
@InGame.Mods({"distanthorizons"})
class DhBandModeTest {
    // Static and package-visible, so every test here and other tests of the package share one
    // registry; start() registers plains into it only once.
    static final MappedRegistry<Biome> BIOMES = new MappedRegistry<>(Registries.BIOME);
    private static MinecraftServer server;

    // In-memory data source: a column is stored under x * width + z, so with the default width 64,
    // column 1,2 goes under key 66. The generation step is ignored, and a column never set reads
    // back as null.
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

    @BeforeAll
    static void stockDh() {
        // Runs before any test of the class and sets host.dh to stock.
        System.setProperty("host.dh", "stock");
    }

    /** The Fabric entrypoint on a game with DH, and DH's world of a server. */
    static synchronized void start() {
        // Only the first call does the setup; synchronized keeps concurrent callers from
        // registering plains or building the server twice.
        if (server != null) return;
        new BetterCubicChunksFabric().onInitialize();
        BIOMES.register(Biomes.PLAINS, new Biome());
        server = new MinecraftServer(new RegistryAccess.ImmutableRegistryAccess(List.of(BIOMES)), false);
        // Tells DH the server has loaded, giving ServerLevelWrapper::getWrapper to turn levels
        // into DH wrappers.
        ServerApi.INSTANCE.serverLoadEvent(server, ServerLevelWrapper::getWrapper);
    }

    /** A level of a 512-block cube world, its dimension type tagged cubic or not. */
    static ServerLevel level(String name, boolean cubic, int minY, int height) throws Exception {
        ServerLevel level = CubeWorlds.level(server, BIOMES.asLookup(), name, cubic, minY, height);
        // The cubic companion of a cubic level is fetched once here, right after the level is
        // created; the result is discarded.
        if (cubic) ((ICubicServerLevel) level).bcc$cubic();
        return level;
    }

    /** DH loads the level's wrapper; returns the generator registered for it. */
    static Object loadInDh(ServerLevel level) {
        IServerLevelWrapper wrapper = ServerLevelWrapper.getWrapper(level);
        ServerApi.INSTANCE.serverLevelLoadEvent(wrapper);
        // Null when DH registered no override for the wrapper, as the first test asserts for a
        // flat level.
        return DhApi.worldGenOverrides.overrides.get(wrapper);
    }

    /** A tall cubic level (Y -8192..8192) loaded in DH, bands laid from Y -4080 (band 1: 0..4080), with columns -1..1. */
    private static ServerLevel tallLevel(String name) throws Exception {
        start();
        BccConfig.update(BccConfig.parse(BccConfig.template(BccConfig.get())
                .replaceAll("\"distantHorizonsLodMinY\": -?\\d+", "\"distantHorizonsLodMinY\": -4080")).config());
        ServerLevel level = level(name, true, -8192, 16384);
        for (int x = -1; x <= 1; x++) {
            // Adds a 3 × 3 block of columns around chunk 0,0.
            for (int z = -1; z <= 1; z++) level.getChunkSource().addChunk(new LevelChunk(level, new ChunkPos(x, z)));
        }
        loadInDh(level);
        return level;
    }

    /** A player joining the level at x, y, z. */
    private static ServerPlayer join(ServerLevel level, double x, double y, double z) {
        ServerPlayer player = new ServerPlayer(level);
        player.connection = new ServerGamePacketListenerImpl(new Connection(null));
        player.connection.player = player;
        player.setPos(x, y, z);
        level.players().add(player);
        // DH is told of the join only after the position is set and the player is in the level's
        // list, so DH sees the join position.
        ServerApi.INSTANCE.serverPlayerJoinEvent(ServerPlayerWrapper.getWrapper(player));
        return player;
    }

    /**
     * Checks that data columns 0..15 of the source hold chunk (0, 0) of the level's cube-world terrain from minY up to
     * maxY, runs counted from minY, top down; {@code overAir} tells what may stand in for air. Returns the solid blocks.
     */
    static int matchesTerrain(ServerLevel level, IDhApiFullDataSource source, int minY, int maxY, Predicate<BlockState> overAir) {
        // Builds the expected chunk from the generator's known terrain, using plains as the
        // fallback biome; the level's generator must be a CubeWorldGenerator.
        ProtoChunk expected = new ProtoChunk(new ChunkPos(0, 0), UpgradeData.EMPTY,
                LevelHeightAccessor.create(level.getMinBuildHeight(), level.getHeight()), BIOMES, null);
        ((CubeWorldGenerator) level.getChunkSource().getGenerator()).terrainIfKnown()
                .fill(expected, BIOMES, BIOMES.getHolderOrThrow(Biomes.PLAINS));
        int ground = 0;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // Each column is walked from maxY down; every run's top, offset by minY, must
                // equal the current y, so runs must join with no gap or overlap.
                int y = maxY;
                for (DhApiTerrainDataPoint point : source.getApiDataPointColumn(x, z)) {
                    assertEquals(y, minY + point.topYBlockPos, "runs cover the column top down");
                    // A run covers Y from minY + bottom up to but not including minY + top. For
                    // example, with minY -256, top 10 and bottom 5 it checks Y -247 down to -251,
                    // and y++ then leaves y at -251, where the next run's top must be.
                    for (y--; y >= minY + point.bottomYBlockPos; y--) {
                        BlockState want = expected.getBlockState(new BlockPos(x, y, z)), have = ((ServerApi.BlockStateWrapper) point.blockStateWrapper).state();
                        // Counts the expected solid blocks, so a caller can require that the
                        // terrain is not all air.
                        if (!want.isAir()) ground++;
                        // A block matches if it is the same state, or if the expected state is air
                        // and overAir accepts what DH holds there.
                        assertTrue(have == want || want.isAir() && overAir.test(have), x + "," + y + "," + z + ": " + have + " for " + want);
                    }
                    y++;
                }
                // The last run's bottom must reach minY exactly.
                assertEquals(minY, y);
            }
        }
        return ground;
    }

    @Test
    void aLoadedCubicLevelGetsTheBandGeneratorWhichEncodesTheCubeWorldTerrain() throws Exception {
        start();
        ServerLevel level = level("lod", true, -256, 512);
        // A non-cubic level gets no generator override.
        assertNull(loadInDh(level("flat", false, -256, 512)));
        Source source = new Source();
        // Four worker threads for the generation; the callback keeps what it receives, and the
        // caller waits up to 120 seconds.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        Source[] got = new Source[1];
        ((BccDhWorldGenerator) loadInDh(level)).generateLod(0, 0, 0, 0, (byte) 0, source, EDhApiDistantGeneratorMode.FEATURES,
                pool, s -> got[0] = (Source) s).get(120, TimeUnit.SECONDS);
        pool.shutdown();
        // The callback must receive the very source object passed in.
        assertSame(source, got[0]);
        // The LOD is generated in FEATURES mode, so these plants are accepted where the expected
        // bare terrain has air.
        Set<Object> plants = Set.of(Blocks.SHORT_GRASS, Blocks.DANDELION, Blocks.POPPY, Blocks.FERN, Blocks.OXEYE_DAISY);
        // Checks the full height, Y -256 to 256, and requires at least one solid block.
        assertTrue(matchesTerrain(level, source, -256, 256, s -> plants.contains(s.getBlock())) > 0);
    }

    @Test
    void aPlayerIsInTheDhLevelOfItsBandFromItsJoinAndFollowsItsBandWithTheSwitchMargin() throws Exception {
        ServerLevel level = tallLevel("tall");
        // Y 300 lies in band 1 (0..4080), so the player joins straight into that band's DH level.
        ServerPlayer player = join(level, 8, 300, 8);
        IServerPlayerWrapper wrapper = ServerPlayerWrapper.getWrapper(player);
        DhServerWorld world = (DhServerWorld) SharedApi.getAbstractDhWorld();
        AbstractDhServerLevel plain = (AbstractDhServerLevel) world.getLevel(ServerLevelWrapper.getWrapper(level));
        IServerLevelWrapper band = wrapper.getLevel();
        AbstractDhServerLevel banded = (AbstractDhServerLevel) world.getLevel(band);
        assertEquals(1, DhBands.bandOf(band));
        assertEquals(0, band.getMinHeight());
        // The player belongs only to the band's level, not to the level's plain DH level.
        assertEquals(Set.of(wrapper), banded.players);
        assertEquals(Set.of(), plain.players);
        assertInstanceOf(BccDhWorldGenerator.class, DhApi.worldGenOverrides.overrides.get(band));
        // Each band level is wired to the world's player set, not to a copy of its own.
        assertEquals(world.players(), banded.networkHandlers, "wired once per player state");
        // At Y -48, 48 blocks below band 1's bottom at 0, the player is still in band 1; at -49 it
        // switches to band 0, so the switch margin is 48 blocks.
        for (int[] step : new int[][] {{-48, 1}, {-49, 0}}) {
            player.setPos(8, step[0], 8);
            DhHooks.tick(level);
            assertEquals(step[1], DhBands.bandOf(wrapper.getLevel()), "at Y " + step[0]);
        }
        // Band 0 is served by the level's own plain DH level, which now holds the player while
        // band 1 holds none.
        assertSame(ServerLevelWrapper.getWrapper(level), wrapper.getLevel());
        assertEquals(Set.of(wrapper), plain.players);
        assertEquals(Set.of(), banded.players);
    }

    @Test
    void aChangedColumnOfThePlayersBandReachesDhWithTheBandsHeights() throws Exception {
        ServerLevel level = tallLevel("update");
        CubicServerLevel cubic = ((ICubicServerLevel) level).bcc$cubic();
        CubeWorldGenerator generator = (CubeWorldGenerator) level.getChunkSource().getGenerator();
        // The generator's surface height at block 8, 8.
        int surface = generator.getBaseHeight(8, 8, Heightmap.Types.WORLD_SURFACE, level, level.getChunkSource().randomState());
        IServerLevelWrapper band = ServerPlayerWrapper.getWrapper(join(level, 8, surface + 2, 8)).getLevel();
        // A temporary viewer at column 0,0 and the surface's cube Y (surface >> 4; Y 70 gives 4)
        // makes the level load cubes there, bounded by the level's lowest and highest sections; it
        // is given a lifetime of 1 << 20 (1048576).
        cubic.addTemporaryViewer(CubeTrackingView.of(0, surface >> 4, 0, 0, 1, level.getMinSection(), level.getMaxSection() - 1), 1 << 20);
        // Ticks time and the chunk source, sleeping 2 ms per round, until DH records a chunk
        // update, failing after 120 seconds.
        for (long end = System.nanoTime() + 120_000_000_000L; SharedApi.INSTANCE.lastChunkUpdate == null; Thread.sleep(2)) {
            assertTrue(System.nanoTime() < end, "timed out");
            level.tickTime();
            level.getChunkSource().tick(() -> true, true);
        }
        SharedApi.ChunkUpdate update = SharedApi.INSTANCE.lastChunkUpdate;
        assertSame(band, update.level());
        // The update carries band 1's bounds, 0 to 4080 with height 4080, not the level's
        // -8192..8192.
        assertEquals(List.of(0, 4080, 4080), List.of(update.minBuildHeight(), update.maxBuildHeight(), update.height()));
        // The non-empty heights are band-relative too, starting at or above 0 and reaching at
        // least the surface height.
        assertTrue(update.minNonEmptyHeight() >= 0 && update.maxNonEmptyHeight() >= surface, update.toString());
    }
}
