/*
 * Builds one cube with altered block states, one altered biome cell, random light, a block entity,
 * block and fluid ticks and post-processing entries. It encodes the cube with toNbt and toBytes,
 * stores it through CubeStorage and flushes it. It then reopens the storage and decodes with
 * fromBytes and fromNbt. Each decoded field must equal the original, and block states and biomes
 * must be the identical objects.
 */
package dev.galvimex.bettercubicchunks.server.storage;

import static org.junit.jupiter.api.Assertions.*;

import dev.galvimex.bettercubicchunks.core.CubeStatus;
import dev.galvimex.bettercubicchunks.storage.CubeRegionFile;

import it.unimi.dsi.fastutil.shorts.ShortArrayList;

import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.ticks.SavedTick;
import net.minecraft.world.ticks.TickPriority;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CubeSerializerTest {
    @TempDir
    Path dir;

    @Test
    void aCubeSurvivesNbtAndTheRegionFile() {
        // One registry serves both encoding and decoding, so decoded biome holders can be the very
        // objects compared with assertSame below.
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        Holder<Biome> plains = biomes.register(Biomes.PLAINS, new Biome());
        Holder<Biome> badlands = biomes.register(Biomes.ERODED_BADLANDS, new Biome());
        // Stone everywhere except an air cell at (1, 2, 3) and water at the far corner (15, 15,
        // 15).
        PalettedContainer<BlockState> states = new PalettedContainer<>(Block.BLOCK_STATE_REGISTRY,
                Blocks.STONE.defaultBlockState(), PalettedContainer.Strategy.SECTION_STATES);
        states.set(1, 2, 3, Blocks.AIR.defaultBlockState());
        states.set(15, 15, 15, Blocks.WATER.defaultBlockState());
        PalettedContainer<Holder<Biome>> biomeGrid = new PalettedContainer<>(biomes.asHolderIdMap(), plains,
                PalettedContainer.Strategy.SECTION_BIOMES);
        biomeGrid.set(3, 0, 2, badlands);
        // Seed 5 makes the light reproducible; 2048 bytes hold one 4-bit value for each of the
        // 4096 blocks.
        Random random = new Random(5);
        byte[] sky = new byte[2048], block = new byte[2048];
        random.nextBytes(sky);
        random.nextBytes(block);
        CompoundTag chest = new CompoundTag();
        chest.putString("id", "minecraft:chest");
        chest.putInt("y", -40);
        SavedTick<Block> sand = new SavedTick<>(Blocks.SAND, new BlockPos(5, -40, 9), 3, TickPriority.HIGH);
        SavedTick<Fluid> water = new SavedTick<>(Fluids.WATER, new BlockPos(15, -33, 15), 5, TickPriority.NORMAL);
        CubeSerializer.CubeData data = new CubeSerializer.CubeData(CubeStatus.DECORATED, new LevelChunkSection(states, biomeGrid),
                sky, block, List.of(chest), List.of(sand), List.of(water), new ShortArrayList(new short[] {7, 300}), true);

        try (CubeStorage storage = new CubeStorage(dir, CubeRegionFile.Compressors.DEFLATE, "t")) {
            storage.store(4, -3, 9, CubeSerializer.toBytes(CubeSerializer.toNbt(data, biomes)));
            // synchronize(true).join() waits until the cube is written before the storage closes.
            storage.synchronize(true).join();
        }
        CubeSerializer.CubeData back;
        // A fresh storage has nothing pending, so this load reads the region file.
        try (CubeStorage storage = new CubeStorage(dir, CubeRegionFile.Compressors.DEFLATE, "t")) {
            back = CubeSerializer.fromNbt(CubeSerializer.fromBytes(storage.load(4, -3, 9).join()), biomes, "test");
        }
        assertEquals(CubeStatus.DECORATED, back.status());
        assertTrue(back.lightCorrect());
        // i walks all 4096 blocks as x = i & 15, z = (i >> 4) & 15, y = i >> 8; the air cell (1,
        // 2, 3) is i = 561.
        for (int i = 0; i < 4096; i++) {
            assertSame(states.get(i & 15, i >> 8, (i >> 4) & 15), back.section().getBlockState(i & 15, i >> 8, (i >> 4) & 15));
            // Biomes use only the low six bits of i: x = i & 3, z = (i >> 2) & 3, y = (i >> 4) &
            // 3, so each of the 64 cells is checked 64 times; the badlands cell (3, 0, 2) is i =
            // 11.
            assertSame(biomeGrid.get(i & 3, (i >> 4) & 3, (i >> 2) & 3), back.section().getNoiseBiome(i & 3, (i >> 4) & 3, (i >> 2) & 3));
        }
        assertFalse(back.isEmptySection());
        assertArrayEquals(sky, back.skyLight());
        assertArrayEquals(block, back.blockLight());
        assertEquals(List.of(chest), back.blockEntities());
        assertEquals(List.of(sand), back.blockTicks());
        assertEquals(List.of(water), back.fluidTicks());
        assertEquals(data.postProcessing(), back.postProcessing());
    }
}
