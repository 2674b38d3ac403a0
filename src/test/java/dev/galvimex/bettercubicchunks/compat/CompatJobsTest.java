package dev.galvimex.bettercubicchunks.compat;

import static dev.galvimex.bettercubicchunks.core.CubePos.asLong;
import static org.junit.jupiter.api.Assertions.*;

import dev.galvimex.bettercubicchunks.CubeWorlds;
import dev.galvimex.bettercubicchunks.InGame;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;
import dev.galvimex.bettercubicchunks.chunk.LoadedCubes;
import dev.galvimex.bettercubicchunks.config.BccConfig;
import dev.galvimex.bettercubicchunks.core.CubeStatus;
import dev.galvimex.bettercubicchunks.fabric.BetterCubicChunksFabric;
import dev.galvimex.bettercubicchunks.fabric.compat.portals.ImmPtlLoaderCapture;
import dev.galvimex.bettercubicchunks.server.CubicServerLevel;
import dev.galvimex.bettercubicchunks.server.ICubicServerLevel;
import dev.galvimex.bettercubicchunks.server.tracking.CubeViewTracker;
import dev.galvimex.bettercubicchunks.worldgen.LayeredBiomeSource;
import dev.galvimex.bettercubicchunks.worldgen.LayeredBiomeSource.Layer;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.chunk.LevelChunk;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import qouteall.imm_ptl.core.chunk_loading.ChunkLoader;

@ExtendWith(InGame.class)
@InGame.Mods({"immersive_portals"})
class CompatJobsTest {
    private final MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
    private MinecraftServer server;

    private ServerLevel level(String name, boolean cubic) throws Exception {
        if (server == null) {
            biomes.register(Biomes.PLAINS, new Biome());
            server = new MinecraftServer(new RegistryAccess.ImmutableRegistryAccess(List.of(biomes)), false);
        }
        ServerLevel level = CubeWorlds.level(server, biomes.asLookup(), name, cubic, -256, 512);
        level.getChunkSource().addChunk(new LevelChunk(level, new ChunkPos(0, 0)));
        return level;
    }

    @Test
    void portalLoaderKeepsCubesAtTheConfiguredVerticalDistance() throws Exception {
        new BetterCubicChunksFabric().onInitialize();
        BccConfig.update(BccConfig.parse(BccConfig.template(BccConfig.get())
                .replaceAll("\"immersivePortalsVerticalDistance\": \\d+", "\"immersivePortalsVerticalDistance\": 3")).config());
        ServerLevel target = level("target", true), home = level("home", false);
        CubicServerLevel cubic = ((ICubicServerLevel) target).bcc$cubic();
        assertTrue(cubic.verticalLoadDistance() > 3);
        ServerPlayer player = new ServerPlayer(home);
        server.getPlayerList().getPlayers().add(player);
        ChunkLoader loader = new ChunkLoader(target.dimension(), 0, 0, 1);
        ImmPtlLoaderCapture.begin(player);
        ImmPtlLoaderCapture.recordHeight(loader, 100.5);
        ImmPtlLoaderCapture.add(player, loader);
        ImmPtlLoaderCapture.end(player);
        cubic.tick();
        CubeViewTracker tracker = cubic.tracker();
        for (int y = 3; y <= 9; y++) assertTrue(tracker.isWanted(asLong(0, y, 0)) && tracker.isWanted(asLong(1, y, -1)), "y " + y);
        assertFalse(tracker.isWanted(asLong(0, 2, 0)) || tracker.isWanted(asLong(0, 10, 0)) || tracker.isWanted(asLong(2, 6, 0)));
        ImmPtlLoaderCapture.begin(player);
        ImmPtlLoaderCapture.end(player);
        cubic.tick();
        assertFalse(tracker.isWanted(asLong(0, 6, 0)));
    }

    @Test
    void contraptionControllerCountsOnlyWhenItsCubeIsFull() throws Exception {
        ServerLevel level = level("create", true), flat = level("flat", false);
        var state = ((ICubicColumn) level.getChunk(0, 0)).bcc$state();
        BlockPos pos = new BlockPos(3, 40, 5);
        assertFalse(LoadedCubes.isFull(level, pos));
        state.setStatus(state.indexOfSectionY(2), CubeStatus.FULL);
        assertTrue(LoadedCubes.isFull(level, pos));
        assertFalse(LoadedCubes.isFull(level, pos.above(16)));
        assertFalse(LoadedCubes.isFull(level, new BlockPos(40, 40, 5)));
        assertTrue(LoadedCubes.isFull(level, new BlockPos(3, 300, 5)));
        assertTrue(LoadedCubes.isFull(flat, new BlockPos(40, 40, 5)));
    }

    @Test
    void terraBlenderGetsTheLayerAtTheSurface() {
        MultiNoiseBiomeSource deep = MultiNoiseBiomeSource.createFromPreset(null), surface = MultiNoiseBiomeSource.createFromPreset(null);
        FixedBiomeSource sky = new FixedBiomeSource(null);
        assertSame(surface, new LayeredBiomeSource(List.of(new Layer(-256, 0, deep), new Layer(0, 64, surface),
                new Layer(64, 256, sky))).layerFor(63).source());
        assertSame(sky, new LayeredBiomeSource(List.of(new Layer(-256, 0, deep), new Layer(0, 63, surface),
                new Layer(63, 256, sky))).layerFor(63).source());
        assertSame(surface, new LayeredBiomeSource(List.of(new Layer(-256, -100, deep), new Layer(100, 200, surface)))
                .layerFor(63).source());
    }
}
