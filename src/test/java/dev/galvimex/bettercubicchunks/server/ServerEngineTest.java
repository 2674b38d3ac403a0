/*
 * Drives the server side of cubic levels inside a running game. It covers generating cubes to
 * FULL, sending them to a player nearest first under a per-tick budget, and unloading those that
 * leave the view. It also covers clamping a client's vertical distance, respawning on the terrain
 * surface, and the bcc commands. Levels come from level(), which shares one server and biome
 * registry across a test's levels; players come from player(). drain reads and clears what a
 * player was sent.
 */
package dev.galvimex.bettercubicchunks.server;

import static dev.galvimex.bettercubicchunks.core.CubePos.asLong;
import static org.junit.jupiter.api.Assertions.*;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.galvimex.bettercubicchunks.CubeWorlds;
import dev.galvimex.bettercubicchunks.InGame;
import dev.galvimex.bettercubicchunks.chunk.CubicColumnState;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;
import dev.galvimex.bettercubicchunks.config.BccConfig;
import dev.galvimex.bettercubicchunks.core.CubePos;
import dev.galvimex.bettercubicchunks.core.CubeStatus;
import dev.galvimex.bettercubicchunks.net.CubeDataPayload;
import dev.galvimex.bettercubicchunks.net.CubeUnloadPayload;
import dev.galvimex.bettercubicchunks.net.CubicClientSettingsPayload;
import dev.galvimex.bettercubicchunks.server.command.BccCommands;
import dev.galvimex.bettercubicchunks.server.net.ServerNetHandlers;
import dev.galvimex.bettercubicchunks.server.tracking.CubeTrackingView;
import dev.galvimex.bettercubicchunks.worldgen.cube.CubeWorldGenerator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The casts to the mixin interfaces below rely on InGame running each test inside the game.
 */
@ExtendWith(InGame.class)
class ServerEngineTest {
    private final MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
    private MinecraftServer server;

    /** A level of a 512-block cube world whose dimension type is tagged cubic or not, with columns -2..2 loaded. */
    private ServerLevel level(String name, boolean cubic) throws Exception {
        // The server and its plains biome are made once per test instance, so every level a test
        // asks for shares them and plains is registered a single time.
        if (server == null) {
            biomes.register(Biomes.PLAINS, new Biome());
            server = new MinecraftServer(new RegistryAccess.ImmutableRegistryAccess(List.of(biomes)), false);
        }
        // Blocks run from y -256 for 512, which is sections -16 to 15.
        ServerLevel level = CubeWorlds.level(server, biomes.asLookup(), name, cubic, -256, 512);
        // Loads the 25 columns with x and z in -2..2, so every cube the tests touch near the
        // origin has a column.
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) level.getChunkSource().addChunk(new LevelChunk(level, new ChunkPos(x, z)));
        }
        return level;
    }

    private static ServerPlayer player(ServerLevel level, double x, double y, double z) {
        ServerPlayer player = new ServerPlayer(level);
        // The connection records outgoing packets in its sent list, which drain reads; the
        // listener also needs a link back to its player.
        player.connection = new ServerGamePacketListenerImpl(new Connection(null));
        player.connection.player = player;
        player.setPos(x, y, z);
        // Being in the level's player list is what lets the level's tick serve cubes to this
        // player.
        level.players().add(player);
        return player;
    }

    /** The payloads sent to the player since the last call, of the given kind. */
    private static <T> List<T> drain(ServerPlayer player, Class<T> kind) {
        List<T> out = new ArrayList<>();
        player.connection.sent.forEach(p -> {
            // Only custom payload packets whose payload is of the asked class are kept, cast to
            // that class.
            if (p instanceof ClientboundCustomPayloadPacket c && kind.isInstance(c.payload())) out.add(kind.cast(c.payload()));
        });
        // The whole list is cleared, other kinds included, so each call sees only packets sent
        // after the previous one and payloads of other kinds are discarded.
        player.connection.sent.clear();
        return out;
    }

    @Test
    void generatedCubesReachFullHoldingTheCubeWorldTerrain() throws Exception {
        ServerLevel level = level("generate", true);
        CubicServerLevel cubic = ((ICubicServerLevel) level).bcc$cubic();
        CubeWorldGenerator generator = (CubeWorldGenerator) level.getChunkSource().getGenerator();
        // The highest solid block sits one below the surface height, and shifting right by 4 gives
        // its cube: a height of 70 puts it at block 69, cube 4.
        int cubeY = (generator.getBaseHeight(8, 8, Heightmap.Types.WORLD_SURFACE, level, level.getChunkSource().randomState()) - 1) >> 4;
        // A viewer on column (0, 0) at that cube, spanning the level's lowest to highest section,
        // makes the server generate around it.
        cubic.addTemporaryViewer(CubeTrackingView.of(0, cubeY, 0, 0, 1, level.getMinSection(), level.getMaxSection() - 1), 1 << 20);
        // Ticks until the surface cube and the cubes just below and above it are FULL, sleeping 2
        // ms between rounds and failing after 120 seconds.
        for (long end = System.nanoTime() + 120_000_000_000L; !IntStream.rangeClosed(cubeY - 1, cubeY + 1)
                .allMatch(y -> cubic.statusOf(asLong(0, y, 0)) == CubeStatus.FULL); Thread.sleep(2)) {
            assertTrue(System.nanoTime() < end, "timed out");
            level.tickTime();
            level.getChunkSource().tick(() -> true, true);
        }

        // The expected blocks come from filling a plain proto chunk, over the level's full height,
        // with the generator's known terrain and the plains biome.
        ProtoChunk expected = new ProtoChunk(new ChunkPos(0, 0), UpgradeData.EMPTY,
                LevelHeightAccessor.create(level.getMinBuildHeight(), level.getHeight()), biomes, null);
        generator.terrainIfKnown().fill(expected, biomes, biomes.getHolderOrThrow(Biomes.PLAINS));
        Set<Object> plants = Set.of(Blocks.SHORT_GRASS, Blocks.DANDELION, Blocks.POPPY, Blocks.FERN, Blocks.OXEYE_DAISY);
        int ground = 0;
        // Walks the three cubes as one 16 by 48 by 16 block: x is i & 15, z the next four bits,
        // and the height the bits above, counted from the bottom of cube cubeY - 1; i = 4097 gives
        // x 1, z 0 and 16 blocks up, inside the middle cube.
        for (int i = 0; i < 3 * 4096; i++) {
            BlockPos pos = new BlockPos(i & 15, ((cubeY - 1) << 4) + (i >> 8), (i >> 4) & 15);
            BlockState want = expected.getBlockState(pos), got = level.getBlockState(pos);
            if (!want.isAir()) ground++;
            // Each block must match, except that where the terrain alone leaves air, a grass or
            // flower plant may stand.
            assertTrue(got == want || want.isAir() && plants.contains(got.getBlock()), pos + ": " + got + " for " + want);
        }
        // Some but not all of the blocks are solid, so the surface really crosses the checked
        // cubes.
        assertTrue(ground > 0 && ground < 3 * 4096, "the surface lies in the cubes: " + ground);
        // The base column agrees with the base height: grass just under it, air at it.
        int top = generator.getBaseHeight(8, 8, Heightmap.Types.WORLD_SURFACE, level, level.getChunkSource().randomState());
        NoiseColumn base = generator.getBaseColumn(8, 8, level, level.getChunkSource().randomState());
        assertTrue(base.getBlockState(new BlockPos(8, top - 1, 8)).is(Blocks.GRASS_BLOCK) && base.getBlockState(new BlockPos(8, top, 8)).isAir());
    }

    @Test
    void cubesGoNearestFirstWithinTheTickBudgetAndLeavingTheViewUnloadsThem() throws Exception {
        ServerLevel level = level("send", true);
        CubicServerLevel cubic = ((ICubicServerLevel) level).bcc$cubic();
        // Column view distance 1 matches the 3 by 3 columns made ready below.
        level.getChunkSource().setViewDistance(1);
        // Block (8, 8, 8) lies in cube (0, 0, 0), which must be the first one sent.
        ServerPlayer player = player(level, 8, 8, 8);
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                CubicColumnState state = ((ICubicColumn) level.getChunk(x, z)).bcc$state();
                // Every section of the nine columns is raised to FULL and each column is reported
                // as sent, so all cubes of the view are ready before the first tick.
                for (int i = 0; i < state.sectionCount(); i++) state.raiseStatus(i, CubeStatus.FULL);
                cubic.onColumnSent(player, new ChunkPos(x, z));
            }
        }
        List<Long> sent = new ArrayList<>();
        List<Integer> perTick = new ArrayList<>();
        // Four ticks record each cube key sent, in order, and how many were sent per tick.
        for (int tick = 0; tick < 4; tick++) {
            level.getChunkSource().tick(() -> true, true);
            List<CubeDataPayload> batch = drain(player, CubeDataPayload.class);
            batch.forEach(p -> sent.add(p.cubeKey()));
            perTick.add(batch.size());
        }
        CubeTrackingView view = cubic.sender(player).views().get(0);
        Set<Long> inView = new HashSet<>();
        view.forEach(inView::add);
        int budget = BccConfig.get().cubesSentPerTick();
        // The view must outnumber the budget for the split across two ticks to show.
        assertTrue(inView.size() > budget, "view of " + inView.size());
        // The first tick sends the full budget, the second sends the remainder, and later ticks
        // send nothing.
        assertEquals(List.of(budget, inView.size() - budget, 0, 0), perTick);
        assertEquals(inView, new HashSet<>(sent));
        assertEquals(asLong(0, 0, 0), sent.get(0));
        // Distance from the view never drops along the sent order, across the tick boundary too.
        for (int i = 1; i < sent.size(); i++) {
            long a = sent.get(i - 1), b = sent.get(i);
            assertTrue(view.distance(CubePos.x(a), CubePos.y(a), CubePos.z(a)) <= view.distance(CubePos.x(b), CubePos.y(b), CubePos.z(b)),
                    "cube " + i + " is nearer than the one sent before it");
        }

        // A sent cube rewritten and not yet sent again is still unloaded when it leaves the view.
        cubic.sender(player).onCubeRewritten(asLong(-1, 0, 0));
        // Moving to block x 24, inside cube x 1, shifts the view's centre one cube along x.
        player.setPos(24, 8, 8);
        level.getChunkSource().tick(() -> true, true);
        // Old view minus new view gives the cubes that left.
        Set<Long> left = new HashSet<>(inView);
        cubic.sender(player).views().get(0).forEach(left::remove);
        assertFalse(left.isEmpty());
        // Exactly the cubes that left receive an unload.
        assertEquals(left, new HashSet<>(drain(player, CubeUnloadPayload.class).stream().map(CubeUnloadPayload::cubeKey).toList()));
    }

    @Test
    void aClientsVerticalDistanceIsClampedToTheLoadDistanceAndKeptOnThePlayer() throws Exception {
        ServerLevel level = level("settings", true);
        CubicServerLevel cubic = ((ICubicServerLevel) level).bcc$cubic();
        ServerPlayer player = player(level, 8, 8, 8);
        int limit = BccConfig.get().verticalLoadDistance();
        // Each pair is the value asked and the value kept: above the limit clamps to the limit, a
        // negative value clamps to 0, and a value within range stays.
        for (int[] asked : new int[][] {{limit + 5, limit}, {-3, 0}, {limit - 3, limit - 3}}) {
            ServerNetHandlers.handleClientSettings(player, new CubicClientSettingsPayload(asked[0]));
            assertEquals(asked[1], ((ServerNetHandlers.ICubicServerPlayer) player).bcc$verticalViewDistance());
        }
        // The sender uses the stored distance, which is the last value asked, limit - 3.
        assertEquals(limit - 3, cubic.sender(player).effectiveVerticalDistance(cubic));
    }

    @Test
    void aRespawnedPlayerStandsOnTheCubeWorldsTopFaceAndKeepsItsVerticalDistance() throws Exception {
        // The level is built here rather than through level() so that it takes the overworld key.
        biomes.register(Biomes.PLAINS, new Biome());
        server = new MinecraftServer(new RegistryAccess.ImmutableRegistryAccess(List.of(biomes)), false);
        ServerLevel level = CubeWorlds.level(server, biomes.asLookup(), Level.OVERWORLD, true, -256, 512);
        // Spawn is set deep underground, at y -200 above the -256 floor, so standing on the
        // surface afterwards shows the player was moved up.
        level.setDefaultSpawnPos(new BlockPos(0, -200, 0), 0.0F);
        ServerPlayer player = player(level, 0.5, -200, 0.5);
        server.getPlayerList().getPlayers().add(player);
        ((ServerNetHandlers.ICubicServerPlayer) player).bcc$setVerticalViewDistance(3);
        ServerPlayer respawned = server.getPlayerList().respawn(player, false);
        CubeWorldGenerator generator = (CubeWorldGenerator) level.getChunkSource().getGenerator();
        // The respawned player stands at the surface height of column (0, 0), on top of the
        // terrain.
        assertEquals(generator.getBaseHeight(0, 0, Heightmap.Types.WORLD_SURFACE, level, level.getChunkSource().randomState()),
                respawned.getBlockY());
        assertEquals(3, ((ServerNetHandlers.ICubicServerPlayer) respawned).bcc$verticalViewDistance());
    }

    @Test
    void bccCommandsKeepTheirBoundsAndPermissionAndRefuseANonCubicDimension() throws Exception {
        ServerLevel cubicLevel = level("commands", true), flat = level("flat", false);
        CubicServerLevel cubic = ((ICubicServerLevel) cubicLevel).bcc$cubic();
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        BccCommands.register(dispatcher);
        List<String> said = new ArrayList<>();
        // An operator source at permission level 2, whose feedback lines are collected in said.
        CommandSourceStack op = new CommandSourceStack(cubicLevel, Vec3.ZERO, 2, c -> said.add(c.getString()));
        // Arguments are a block x, y and z, a radius in cubes and a time in seconds; each success
        // returns 1.
        assertEquals(1, dispatcher.execute("bcc load 0 64 0 8 3600", op));
        assertEquals(1, dispatcher.execute("bcc load 0 64 0 0 1", op));
        assertEquals(List.of("Loading cubes within 8 of [0, 64, 0] for 3600 seconds",
                "Loading cubes within 0 of [0, 64, 0] for 1 seconds"), said);
        // Block (0, 64, 0) lies in cube (0, 4, 0), so cube (8, 12, -8), 8 away on each axis, is
        // wanted, while (9, 4, 0), 9 away on x, is not.
        assertTrue(cubic.tracker().isWanted(asLong(8, 12, -8)) && !cubic.tracker().isWanted(asLong(9, 4, 0)));
        // None of these parse; with the calls that passed above, they bound the radius to 0..8 and
        // the time to 1..3600 seconds.
        for (String line : List.of("bcc load 0 64 0 9", "bcc load 0 64 0 -1", "bcc load 0 64 0 1 0", "bcc load 0 64 0 1 3601")) {
            assertThrows(CommandSyntaxException.class, () -> dispatcher.execute(line, op), line);
        }
        // A source at permission level 1 cannot run even bcc status.
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("bcc status",
                new CommandSourceStack(cubicLevel, Vec3.ZERO, 1, c -> said.add(c.getString()))));
        said.clear();
        // In a level whose type is not tagged cubic, the command returns 0 and names the dimension
        // instead of loading.
        assertEquals(0, dispatcher.execute("bcc load 0 64 0", new CommandSourceStack(flat, Vec3.ZERO, 2, c -> said.add(c.getString()))));
        assertEquals(List.of("bcc_test:flat is not a cubic dimension"), said);
    }
}
