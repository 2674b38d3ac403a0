/*
 * Starts the Fabric loader once as a server and decodes a CubeWorldGenerator preset from JSON with
 * a biome lookup. It then fills a 256-high column at chunk (0, 0) through createTerrain. Each of
 * the 256 surface blocks must be a natural top block within the height band, with 20 solid blocks
 * beneath it. A second fill with the same seed must give identical block states.
 */
package dev.galvimex.bettercubicchunks.worldgen.cube;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import dev.galvimex.bettercubicchunks.cube.GravityMode;

import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.ticks.ProtoChunkTicks;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CubeWorldGeneratorTest {
    @TempDir
    static Path game;

    @BeforeAll
    static void startFabric() {
        // Runs before any test, with the temporary folder as the game directory.
        FabricLoaderImpl.launch(game, EnvType.SERVER, Set.of());
    }

    @Test
    void presetDecodesAndItsTerrainFillsAColumn() {
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        biomes.register(Biomes.PLAINS, new Biome());
        // Decoding goes through RegistryOps carrying this biome lookup; the failing parse below
        // uses plain JsonOps.
        RegistryOps<com.google.gson.JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE,
                HolderLookup.Provider.create(Stream.of(biomes.asLookup())));
        CubeWorldGenerator generator = CubeWorldGenerator.CODEC.codec().parse(ops, JsonParser.parseString(
                "{\"settings\": {\"size\": 513, \"fill_percent\": 50, \"gravity\": \"six_faces\", \"caves\": false}}"))
                .getOrThrow();
        // 513 in the JSON comes back as 512.
        assertEquals(512, generator.settings().size());
        assertEquals(GravityMode.SIX_FACES, generator.gravity().mode());
        assertEquals(128, generator.settings().solidHalf());
        // An empty settings object, decoded without RegistryOps, yields no result.
        assertTrue(CubeWorldGenerator.CODEC.codec().parse(JsonOps.INSTANCE, JsonParser.parseString("{\"settings\": {}}")).result().isEmpty());

        ProtoChunk column = fill(generator, 42);
        int grass = 0;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // Scanning down from 255 skips air and water, so lakes and seas report the block
                // under them.
                int top = 255;
                while (top > 0 && (state(column, x, top, z).isAir() || state(column, x, top, z).is(Blocks.WATER))) top--;
                BlockState surface = state(column, x, top, z);
                assertTrue(surface.is(Blocks.GRASS_BLOCK) || surface.is(Blocks.SAND) || surface.is(Blocks.GRAVEL)
                        || surface.is(Blocks.SNOW_BLOCK), "top at " + x + "," + z + ": " + surface);
                if (surface.is(Blocks.GRASS_BLOCK)) grass++;
                // The land block's top face is at y 127; the relief sits on it.
                assertTrue(top >= 100 && top <= 127 + 32, "surface " + top);
                for (int y = top - 1; y >= top - 20; y--) assertFalse(state(column, x, y, z).isAir());
                // y 255, the topmost layer, must still be air.
                assertTrue(state(column, x, 255, z).isAir());
            }
        }
        assertTrue(grass > 0);

        // Same seed 42 again: every block state in every section must be the identical object.
        ProtoChunk again = fill(generator, 42);
        for (int i = 0; i < column.getSections().length; i++) {
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        assertSame(column.getSection(i).getBlockState(x, y, z), again.getSection(i).getBlockState(x, y, z));
                    }
                }
            }
        }
    }

    private static BlockState state(ProtoChunk chunk, int x, int y, int z) {
        // With the column starting at y 0, the section index is y >> 4 and y & 15 is the row
        // inside it; y 127 is row 15 of section 7.
        LevelChunkSection section = chunk.getSection(chunk.getSectionIndex(y));
        return section.getBlockState(x, y & 15, z);
    }

    private static ProtoChunk fill(CubeWorldGenerator generator, long seed) {
        // Each fill gets a fresh registry holding just plains, so both fills start from equal
        // inputs.
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        biomes.register(Biomes.PLAINS, new Biome());
        ProtoChunk chunk = new ProtoChunk(new ChunkPos(0, 0), UpgradeData.EMPTY, null, new ProtoChunkTicks<>(),
                new ProtoChunkTicks<>(), LevelHeightAccessor.create(0, 256), biomes, null);
        generator.createTerrain(generator.settings(), seed).fill(chunk, biomes, biomes.getHolderOrThrow(Biomes.PLAINS));
        return chunk;
    }
}
