/*
 * encodeColumn turns one block column of a snapshot of four stacked sections into Distant Horizons
 * data points. It emits them top-down and starts a new run whenever the block, the biome or the
 * light changes. Light for a block comes from the block above it, and the top section takes it
 * from the skyAbove array. The anonymous Wrappers turn blocks into their registry path and biomes
 * into a name, so each point prints as a short string.
 */
package dev.galvimex.bettercubicchunks.compat.dh.cubic;

import static org.junit.jupiter.api.Assertions.*;

import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.IdMapper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;

import org.junit.jupiter.api.Test;

class DhCubicHandOffTest {
    /**
     * Carries a readable biome name into the output strings.
     */
    private record Biomed(String name) implements IDhApiBiomeWrapper {}

    @Test
    @SuppressWarnings("unchecked")
    void aColumnBecomesOneRunPerEqualBlockBiomeAndLightAbove() {
        Holder<Biome> plains = Holder.direct(new Biome()), desert = Holder.direct(new Biome());
        BlockState stone = Blocks.STONE.defaultBlockState();
        PalettedContainer<BlockState>[] states = new PalettedContainer[4];
        PalettedContainerRO<Holder<Biome>>[] biomes = new PalettedContainerRO[4];
        DataLayer[] sky = new DataLayer[4], block = new DataLayer[4];
        for (int c = 0; c < 4; c++) {
            // Section 1 is desert and every other section is plains.
            biomes[c] = new PalettedContainer<>(new IdMapper<>(), c == 1 ? desert : plains, PalettedContainer.Strategy.SECTION_BIOMES);
            sky[c] = new DataLayer();
            block[c] = new DataLayer();
        }
        // Section 0 gets no block states and comes out as air.
        states[1] = new PalettedContainer<>(Block.BLOCK_STATE_REGISTRY, stone, PalettedContainer.Strategy.SECTION_STATES);
        states[2] = new PalettedContainer<>(Block.BLOCK_STATE_REGISTRY, stone, PalettedContainer.Strategy.SECTION_STATES);
        // Dirt at local Y 15 of section 2 is one block high, at Y 175-176.
        states[2].set(3, 15, 5, Blocks.DIRT.defaultBlockState());
        states[3] = new PalettedContainer<>(Block.BLOCK_STATE_REGISTRY, Blocks.AIR.defaultBlockState(), PalettedContainer.Strategy.SECTION_STATES);
        // Sky light 15 through section 3, but only in column (3, 5).
        for (int y = 0; y < 16; y++) sky[3].set(3, y, 5, 15);
        // This block light 7 sits at local Y 5 of section 1, which is Y 149. It shows up on the
        // stone run 148-149 below it, because each block takes the light of the block above.
        block[1].set(3, 5, 5, 7);
        // One byte per column of a 16 by 16 section, all full sky light above the top section.
        byte[] skyAbove = new byte[256];
        Arrays.fill(skyAbove, (byte) 15);
        DhCubicHandOff.Snapshot snapshot = new DhCubicHandOff.Snapshot(0, 1, 0, states, biomes, sky, block, skyAbove, new byte[256], null);
        DhCubicHandOff.Wrappers wrappers = new DhCubicHandOff.Wrappers() {
            public IDhApiBlockStateWrapper block(BlockState s) {
                return () -> BuiltInRegistries.BLOCK.getKey(s.getBlock()).getPath();
            }

            public IDhApiBiomeWrapper biome(Holder<Biome> b) {
                return new Biomed(b == desert ? "desert" : "plains");
            }
        };
        List<DhApiTerrainDataPoint> out = new ArrayList<>();
        DhCubicHandOff.encodeColumn(wrappers, snapshot, new DhCubicHandOff.Light(snapshot), 3, 5, -64, out);
        // Section c covers Y 128 + 16c up to 144 + 16c, bottoms inclusive and tops exclusive.
        // Stone from 160 to 175 has sky light 0 because dirt lies above it.
        assertEquals(List.of(
                "air plains 15/0 176-192",
                "dirt plains 15/0 175-176",
                "stone plains 0/0 160-175",
                "stone desert 0/0 149-160",
                "stone desert 0/7 148-149",
                "stone desert 0/0 144-148",
                "air plains 0/0 128-144"), out.stream().map(p -> p.blockStateWrapper.getSerialString() + " "
                + ((Biomed) p.biomeWrapper).name() + " " + p.skyLightLevel + "/" + p.blockLightLevel + " "
                + p.bottomYBlockPos + "-" + p.topYBlockPos).toList());
    }
}
