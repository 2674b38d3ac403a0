/*
 * Exercises the compatibility jobs for Immersive Portals, Create and TerraBlender in a server
 * game. level() creates one MinecraftServer per test instance on its first call, registering
 * plains then, and on every call creates a level spanning Y -256 up to 256 and adds a column at
 * chunk 0,0. The tests cover cube loading around a portal's destination, sending a column through
 * Immersive Portals and forgetting it through a redirected packet, a contraption waiting for its
 * controller's cube, and TerraBlender's biomes reaching a layered biome source. The TerraBlender
 * test never calls level() and registers its own biomes.
 */
package dev.galvimex.bettercubicchunks.compat;

import static dev.galvimex.bettercubicchunks.core.CubePos.asLong;
import static org.junit.jupiter.api.Assertions.*;

import com.simibubi.create.content.contraptions.ControlledContraptionEntity;

import dev.galvimex.bettercubicchunks.CubeWorlds;
import dev.galvimex.bettercubicchunks.InGame;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;
import dev.galvimex.bettercubicchunks.config.BccConfig;
import dev.galvimex.bettercubicchunks.core.CubeStatus;
import dev.galvimex.bettercubicchunks.fabric.BetterCubicChunksFabric;
import dev.galvimex.bettercubicchunks.net.CubicColumnPayload;
import dev.galvimex.bettercubicchunks.server.CubicServerLevel;
import dev.galvimex.bettercubicchunks.server.ICubicServerLevel;
import dev.galvimex.bettercubicchunks.server.PlayerCubeSender;
import dev.galvimex.bettercubicchunks.server.tracking.CubeViewTracker;
import dev.galvimex.bettercubicchunks.worldgen.LayeredBiomeSource;
import dev.galvimex.bettercubicchunks.worldgen.LayeredBiomeSource.Layer;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import qouteall.imm_ptl.core.McHelper;
import qouteall.imm_ptl.core.chunk_loading.ChunkVisibility;
import qouteall.imm_ptl.core.chunk_loading.PlayerChunkLoading;
import qouteall.imm_ptl.core.network.PacketRedirection;
import qouteall.imm_ptl.core.portal.Portal;
import terrablender.util.LevelUtils;

@ExtendWith(InGame.class)
@InGame.Mods({"immersive_portals", "create", "terrablender"})
class CompatJobsTest {
    private final MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
    // Null until the first call to level().
    private MinecraftServer server;

    private ServerLevel level(String name, boolean cubic) throws Exception {
        // Only the first call registers plains and builds the server; later calls reuse both, so
        // plains is never registered twice.
        if (server == null) {
            biomes.register(Biomes.PLAINS, new Biome());
            server = new MinecraftServer(new RegistryAccess.ImmutableRegistryAccess(List.of(biomes)), false);
        }
        ServerLevel level = CubeWorlds.level(server, biomes.asLookup(), name, cubic, -256, 512);
        // Every level gets a column at chunk 0,0, so getChunk(0, 0) and cube lookups there have
        // something to work on.
        level.getChunkSource().addChunk(new LevelChunk(level, new ChunkPos(0, 0)));
        return level;
    }

    @Test
    void aPortalNearThePlayerKeepsCubesAroundItsDestinationAtTheConfiguredVerticalDistance() throws Exception {
        new BetterCubicChunksFabric().onInitialize();
        // Rewrites the config template's immersivePortalsVerticalDistance value to 3, then parses
        // and applies it.
        BccConfig.update(BccConfig.parse(BccConfig.template(BccConfig.get())
                .replaceAll("\"immersivePortalsVerticalDistance\": \\d+", "\"immersivePortalsVerticalDistance\": 3")).config());
        ServerLevel target = level("target", true), home = level("home", false);
        CubicServerLevel cubic = ((ICubicServerLevel) target).bcc$cubic();
        // The level's own vertical distance must exceed 3, so the narrow range asserted below can
        // only come from the portal setting.
        assertTrue(cubic.verticalLoadDistance() > 3);
        ServerPlayer player = new ServerPlayer(home);
        server.getPlayerList().getPlayers().add(player);
        Portal portal = Portal.ENTITY_TYPE.create(home);
        portal.setOriginPos(new Vec3(0.5, 0, 2.5));
        portal.setDestinationDimension(target.dimension());
        // Destination Y 100.5 lies in cube Y 6 (100 >> 4), and X and Z 8 lie in cube column 0,0.
        portal.setDestination(new Vec3(8, 100.5, 8));
        McHelper.spawnServerEntity(portal);
        // Walks the player's chunk loaders with a callback that does nothing, then ticks the cubic
        // level before reading the tracker.
        ChunkVisibility.foreachBaseChunkLoaders(player, loader -> {
        });
        cubic.tick();
        CubeViewTracker tracker = cubic.tracker();
        // Cube Y 6 ± 3 gives cubes 3..9, wanted both at column 0,0 and at the neighbouring column
        // 1,-1.
        for (int y = 3; y <= 9; y++) assertTrue(tracker.isWanted(asLong(0, y, 0)) && tracker.isWanted(asLong(1, y, -1)), "y " + y);
        // Just past the band (Y 2 and 10) and far to the side (x 9), nothing is wanted.
        assertFalse(tracker.isWanted(asLong(0, 2, 0)) || tracker.isWanted(asLong(0, 10, 0)) || tracker.isWanted(asLong(9, 6, 0)));
        // After the portal is discarded, the same walk and tick leave the destination's centre
        // cube unwanted.
        portal.discard();
        ChunkVisibility.foreachBaseChunkLoaders(player, loader -> {
        });
        cubic.tick();
        assertFalse(tracker.isWanted(asLong(0, 6, 0)));
    }

    @Test
    void aColumnSentThroughImmersivePortalsAndForgottenThroughARedirectedPacketIsSentAndDropped() throws Exception {
        new BetterCubicChunksFabric().onInitialize();
        ServerLevel home = level("home", false), target = level("target", true);
        ServerPlayer player = new ServerPlayer(home);
        // The game listener records what it sends in sent, which the assertions read; its player
        // is set back so the listener knows whose connection it is.
        player.connection = new ServerGamePacketListenerImpl(server, new Connection(null));
        player.connection.player = player;
        // Sending column 0,0 of the cubic target through Immersive Portals must produce a custom
        // payload packet carrying a CubicColumnPayload.
        PlayerChunkLoading.sendChunkPacket(player.connection, target, target.getChunk(0, 0));
        assertTrue(player.connection.sent.stream().anyMatch(packet -> packet instanceof ClientboundCustomPayloadPacket custom
                && custom.payload() instanceof CubicColumnPayload));
        PlayerCubeSender sender = ((ICubicServerLevel) target).bcc$cubic().sender(player);
        // The sender's description of cube 0,0,0 ends with its column flag, true once the column
        // has gone out.
        assertTrue(sender.describe(asLong(0, 0, 0)).endsWith("columnSent=true"));
        // The redirection's first argument selects the dimension: with 0 the forget is for another
        // dimension and the flag stays true; with 1 it clears the flag.
        player.connection.send(new ClientboundCustomPayloadPacket(new PacketRedirection.Payload(0, new ClientboundForgetLevelChunkPacket(new ChunkPos(0, 0)))));
        assertTrue(sender.describe(asLong(0, 0, 0)).endsWith("columnSent=true"), "a forget for another dimension");
        player.connection.send(new ClientboundCustomPayloadPacket(new PacketRedirection.Payload(1, new ClientboundForgetLevelChunkPacket(new ChunkPos(0, 0)))));
        assertTrue(sender.describe(asLong(0, 0, 0)).endsWith("columnSent=false"));
    }

    @Test
    void aContraptionTicksOnlyOnceItsControllersCubeIsFull() throws Exception {
        ServerLevel level = level("create", true);
        var state = ((ICubicColumn) level.getChunk(0, 0)).bcc$state();
        // The controller at Y 40 lies in section Y 2 (40 >> 4).
        ControlledContraptionEntity contraption = new ControlledContraptionEntity(level, new BlockPos(3, 40, 5));
        // tickContraption is reached by reflection and called directly, without running a level
        // tick.
        Method tick = ControlledContraptionEntity.class.getDeclaredMethod("tickContraption");
        tick.setAccessible(true);
        tick.invoke(contraption);
        // While section Y 2 is not FULL, the tick moves nothing.
        assertEquals(0, contraption.movedTicks);
        // Marks the controller's section FULL, after which one tick is counted.
        state.setStatus(state.indexOfSectionY(2), CubeStatus.FULL);
        tick.invoke(contraption);
        assertEquals(1, contraption.movedTicks);
    }

    @Test
    void terraBlenderGetsTheSurfaceLayerAndTheLayeredSourceEndsWithItsBiomes() {
        // Registers plains and eroded badlands in this test's registry; level() is never called
        // here, so plains is not registered twice.
        Holder<Biome> plains = biomes.register(Biomes.PLAINS, new Biome()), badlands = biomes.register(Biomes.ERODED_BADLANDS, new Biome());
        MultiNoiseBiomeSource deep = MultiNoiseBiomeSource.createFromPreset(null), surface = MultiNoiseBiomeSource.createFromPreset(null);
        // Three layers: the deep preset from -256 to 0, the surface preset from 0 to 64, and
        // plains alone from 64 to 256.
        LayeredBiomeSource layered = new LayeredBiomeSource(List.of(new Layer(-256, 0, deep), new Layer(0, 64, surface),
                new Layer(64, 256, new FixedBiomeSource(plains))));
        // Before TerraBlender runs, both presets report no biomes, so only the fixed plains layer
        // counts.
        assertEquals(List.of(plains), List.copyOf(layered.possibleBiomes()));
        // Hands the layered source to TerraBlender inside a noise generator, with seed 7.
        LevelUtils.initializeBiomes(new RegistryAccess.ImmutableRegistryAccess(List.of(biomes)), null, null,
                new NoiseBasedChunkGenerator(layered, Holder.direct(new NoiseGeneratorSettings(63))), 7L);
        // Only the surface layer receives TerraBlender's biomes; the deep layer stays empty, and
        // the layered list ends with plains then badlands.
        assertEquals(Set.of(plains, badlands), surface.possibleBiomes());
        assertTrue(deep.possibleBiomes().isEmpty());
        assertEquals(List.of(plains, badlands), List.copyOf(layered.possibleBiomes()));
    }
}
