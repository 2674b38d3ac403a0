/*
 * Checks Xaero's World Map integration in a client game. Each test instance owns a biome registry
 * and an integrated server, and plains is registered before any level is made. The tests cover
 * where a dimension's map files are kept, what MapWriter reads from a column once a single cube of
 * it has arrived, and that zooming out the map reaches the whole-surface view drawn from the
 * generator.
 */
package dev.galvimex.bettercubicchunks.client.map;

import static org.junit.jupiter.api.Assertions.*;

import dev.galvimex.bettercubicchunks.CubeWorlds;
import dev.galvimex.bettercubicchunks.CubeWorlds.DescribedSurface;
import dev.galvimex.bettercubicchunks.InGame;
import dev.galvimex.bettercubicchunks.client.ClientCubeHandler;
import dev.galvimex.bettercubicchunks.core.CubePos;
import dev.galvimex.bettercubicchunks.net.CubeDataPayload;
import dev.galvimex.bettercubicchunks.net.CubicColumnPayload;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import xaero.map.MapProcessor;
import xaero.map.MapWriter;
import xaero.map.gui.GuiMap;
import xaero.map.world.MapDimension;

@ExtendWith(InGame.class)
@InGame.Client
@InGame.Mods({"xaeroworldmap"})
class XaeroWorldMapTest {
    private final MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
    private final IntegratedServer server = new IntegratedServer(new RegistryAccess.ImmutableRegistryAccess(List.of(biomes)));

    {
        // Instance initializers run after field initializers and before any test method, so plains
        // is in the registry before the server or a level uses it.
        biomes.register(Biomes.PLAINS, new Biome());
    }

    @Test
    void onlyACubicDimensionKeepsItsOwnMapFiles() throws Exception {
        ServerLevel cubic = CubeWorlds.level(server, biomes.asLookup(), "cubic", true, -256, 512);
        ServerLevel flat = CubeWorlds.level(server, biomes.asLookup(), "flat", false, -256, 512);
        CubeWorlds.shown(server, cubic);
        // The cubic dimension keeps its own map files, while the flat one uses the world save.
        assertFalse(new MapDimension(cubic.dimension()).isUsingWorldSave());
        assertTrue(new MapDimension(flat.dimension()).isUsingWorldSave());
    }

    @Test
    void theWriterMapsOnlyAKnownSurfaceAndScansOnlyTheMaterializedCubes() throws Exception {
        ServerLevel cubic = CubeWorlds.level(server, biomes.asLookup(), "cubic", true, -256, 512);
        ClientLevel level = CubeWorlds.shown(server, cubic);
        // Column 0,0 arrives with unknown ground, so the only terrain the client has is the cube
        // sent below.
        ClientCubeHandler.handleColumn(new CubicColumnPayload(cubic.dimension(), 0, 0, new CompoundTag(),
                CubicColumnPayload.GROUND_UNKNOWN, CubicColumnPayload.GROUND_UNKNOWN));
        LevelChunkSection section = new LevelChunkSection(biomes);
        // 70 & 15 is 6, the local Y inside cube Y 70 >> 4 = 4, which covers Y 64..79; the stone
        // sits at world position 3, 70, 5.
        section.setBlockState(3, 70 & 15, 5, Blocks.STONE.defaultBlockState());
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // The section is serialized and its readable bytes copied out, which is the form
        // CubeDataPayload carries.
        section.write(buf);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        ClientCubeHandler.handleCubeData(new CubeDataPayload(cubic.dimension(), CubePos.asLong(0, 70 >> 4, 0), bytes,
                Optional.empty(), Optional.empty(), List.of(), 0));
        // Pending light updates are run before MapWriter reads the level.
        level.pollLightUpdates();

        // One slot per block column of the chunk, 16 × 16; index z * 16 + x, so 5 * 16 + 3 is x 3,
        // z 5.
        BlockState[] blocks = new BlockState[256];
        int[] heights = new int[256];
        // For this column with unknown ground, writeChunk returns false when given
        // Integer.MAX_VALUE and true when given 100.
        assertFalse(new MapWriter().writeChunk(level, 0, 0, Integer.MAX_VALUE, blocks, heights));
        assertTrue(new MapWriter().writeChunk(level, 0, 0, 100, blocks, heights));
        assertEquals(Blocks.STONE, blocks[5 * 16 + 3].getBlock());
        // The top of x 3, z 5 is the stone at Y 70; elsewhere the cube is empty and the scan stops
        // at 64, the bottom of cube 4, the only cube present.
        assertEquals(70, heights[5 * 16 + 3]);
        assertEquals(64, heights[0], "the scan ends at the bottom of the lowest cube there");
    }

    @Test
    void zoomingOutReachesTheWholeSurfaceWhichIsDrawnUnderTheMap() throws Exception {
        DescribedSurface generator = new DescribedSurface(biomes.asLookup());
        CubeWorlds.shown(server, CubeWorlds.level(server, "described", true, -256, 512, generator));
        GuiMap map = new GuiMap(new MapProcessor(), 0, 0);
        Minecraft.getInstance().setScreen(map);
        // Scrolling by -100 goes far beyond the widest zoom; the scale must then equal
        // SurfaceMap's widest scale for 854 by 480, to within 1e-12.
        map.mouseScrolled(0, 0, 0, -100);
        assertEquals(SurfaceMap.current().widestScale(854, 480), map.getScale(), 1e-12);
        map.render(new GuiGraphics(), 0, 0, 0);
        // Polls up to 100 times at 50 ms, about five seconds, for the first request to the
        // generator after rendering.
        for (int wait = 0; wait < 100 && generator.asked.get() == 0; wait++) Thread.sleep(50);
        assertTrue(generator.asked.get() > 0, "the surface under Xaero's map is painted from the generator");
    }
}
