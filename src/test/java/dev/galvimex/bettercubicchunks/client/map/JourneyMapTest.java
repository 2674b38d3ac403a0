/*
 * Checks, in a running client game with JourneyMap loaded, how the map integration treats
 * cube-world columns. Each test first calls game(), which registers plains, builds a single-player
 * server, and creates and shows a cubic level whose generator is a DescribedSurface kept in a
 * field. One test checks which map types render a column whose ground is unknown. The other zooms
 * the fullscreen map out until the surface map screen replaces it, then waits for the generator to
 * be asked.
 */
package dev.galvimex.bettercubicchunks.client.map;

import static org.junit.jupiter.api.Assertions.*;

import dev.galvimex.bettercubicchunks.CubeWorlds;
import dev.galvimex.bettercubicchunks.CubeWorlds.DescribedSurface;
import dev.galvimex.bettercubicchunks.InGame;
import dev.galvimex.bettercubicchunks.client.ClientCubeHandler;
import dev.galvimex.bettercubicchunks.net.CubicColumnPayload;

import java.util.List;

import journeymap.client.model.MapType;
import journeymap.client.task.multi.MapPlayerTask;
import journeymap.client.ui.fullscreen.Fullscreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(InGame.class)
@InGame.Client
@InGame.Mods({"journeymap"})
class JourneyMapTest {
    private final MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
    // Set by game() and read afterwards, so a test must call game() before it polls asked.
    private DescribedSurface generator;

    /** A single-player game in a cube world whose generator describes its surface. */
    private ServerLevel game() throws Exception {
        // JUnit makes a fresh instance per test, so each test registers plains into its own empty
        // registry before the lookup is handed to the generator.
        biomes.register(Biomes.PLAINS, new Biome());
        generator = new DescribedSurface(biomes.asLookup());
        IntegratedServer server = new IntegratedServer(new RegistryAccess.ImmutableRegistryAccess(List.of(biomes)));
        // A cubic level spanning Y -256 up to 256 (minY -256, height 512), drawn by the shared
        // generator.
        ServerLevel level = CubeWorlds.level(server, "described", true, -256, 512, generator);
        CubeWorlds.shown(server, level);
        return level;
    }

    @Test
    void aTaskSkipsALoadedColumnWhoseSurfaceIsNotKnownUnlessItPaintsCaves() throws Exception {
        ServerLevel level = game();
        // Both ground values are GROUND_UNKNOWN, so the client holds column 0,0 as loaded while
        // knowing nothing of its surface.
        ClientCubeHandler.handleColumn(new CubicColumnPayload(level.dimension(), 0, 0, new CompoundTag(),
                CubicColumnPayload.GROUND_UNKNOWN, CubicColumnPayload.GROUND_UNKNOWN));
        ChunkPos column = new ChunkPos(0, 0);
        // The same column is skipped by the DAY map but still rendered by the UNDERGROUND map.
        assertFalse(new MapPlayerTask(MapType.DAY, column, 2).shouldRenderChunk(column));
        assertTrue(new MapPlayerTask(MapType.UNDERGROUND, column, 2).shouldRenderChunk(column));
    }

    @Test
    void zoomingOutPastTheWidestOpensTheWholeWorldMapDrawnFromTheGenerator() throws Exception {
        game();
        Minecraft minecraft = Minecraft.getInstance();
        Fullscreen map = new Fullscreen();
        minecraft.setScreen(map);
        // At most 12 render-then-zoom rounds; the loop stops as soon as zooming replaces the
        // fullscreen screen, so extra zooms never reach the new screen.
        for (int step = 0; step < 12 && minecraft.screen == map; step++) {
            map.render(new GuiGraphics(), 0, 0, 0);
            map.zoomOut();
        }
        assertInstanceOf(SurfaceMapScreen.class, minecraft.screen);
        // Polls up to 100 times at 50 ms, about five seconds, because the generator may be asked
        // only after the screen has opened.
        for (int wait = 0; wait < 100 && generator.asked.get() == 0; wait++) Thread.sleep(50);
        assertTrue(generator.asked.get() > 0, "the surface under JourneyMap's map is painted from the generator");
    }
}
