/*
 * Builds an AheadTile through its Builder over a 128 by 128 grid and writes it to a file. It reads
 * the file back and checks that everything observable comes out the same. seen() flattens a tile
 * into strings: its land flag and height range, its memory entries, and the columns that apply()
 * produces at several cells and scales.
 */
package dev.galvimex.bettercubicchunks.compat.dh.cubic;

import static org.junit.jupiter.api.Assertions.*;

import dev.galvimex.bettercubicchunks.api.LodSurfaceSource;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AheadTileTest {
    @TempDir
    Path dir;

    /**
     * Every apply() call starts from a column with water, top, tint and cover already set, so the
     * output shows which fields the tile overwrites.
     */
    private static List<String> seen(AheadTile tile) {
        List<String> out = new ArrayList<>();
        out.add(tile.isLand() + " " + tile.lowest() + " " + tile.highest());
        // Only non-null memory slots are reported, an empty array included. With 10 per row and
        // the walk starting from (2, -1), slot i appears at x = 15 + i % 10 and z = -9 + i / 10.
        tile.forEachMemory(2, -1, (x, z, m) -> out.add(x + "," + z + Arrays.toString(m)));
        // Each row gives the x and z of a cell and the third value passed to apply().
        for (int[] cell : new int[][] {{0, 0, 1}, {1, 0, 1}, {3, 0, 1}, {10, 10, 1}, {20, 20, 1}, {20, 20, 4}, {40, 40, 8}}) {
            LodSurfaceSource.Column c = new LodSurfaceSource.Column();
            c.water = 200;
            c.top = Blocks.STONE.defaultBlockState();
            c.topTint = 7;
            c.cover = Blocks.FERN.defaultBlockState();
            tile.apply(cell[0], cell[1], cell[2], c);
            out.add(Arrays.asList(c.ground, c.water, c.top, c.topTint, c.cover, c.trunk, c.canopy,
                    c.trunkBlock, c.canopyBlock, c.canopyCap, c.canopySpans).toString());
        }
        return out;
    }

    @Test
    void aWrittenTileReadsBackTheSame() throws Exception {
        AheadTile.Builder b = new AheadTile.Builder();
        BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
        // Fills all 128 * 128 = 16384 cells, with floors cycling through 60..66.
        for (int i = 0; i < 128 * 128; i++) {
            b.floor[i] = 60 + i % 7;
            b.wet[i] = i % 5 == 0;
            b.topBefore[i] = i % 3 == 0 ? null : grass;
        }
        b.lowest = 60;
        b.highest = 66;
        b.groundIs(3, Blocks.SAND.defaultBlockState());
        // Index (row << 7) + column: row 10, column 10 of the 128-wide grid.
        b.stands((10 << 7) + 10, 1, 0, Blocks.DANDELION.defaultBlockState(), null, null);
        for (int x = 21; x <= 22; x++) {
            // Two neighbouring cells, columns 21 and 22 on row 20.
            b.stands((20 << 7) + x, 6, 3, Blocks.OAK_LEAVES.defaultBlockState(), Blocks.OAK_LOG.defaultBlockState(),
                    Blocks.SNOW.defaultBlockState());
        }
        byte[][] memory = new byte[100][];
        memory[0] = new byte[] {1, 2};
        memory[99] = new byte[0];
        memory[37] = new byte[] {-5};
        b.remember(memory, 10);
        AheadTile tile = b.build();
        Path file = dir.resolve("tiles/t.bin");
        tile.write(file);
        List<String> original = seen(tile);
        // The highest value is 72, not the builder's 66. That is the floor of 66 at (20 << 7) + 22
        // plus the height of 6 given to stands() there.
        assertEquals(List.of("true 60 72", "15,-9[1, 2]", "22,-6[-5]", "24,0[]"), original.subList(0, 4));
        // The copy read from the file must give exactly the same strings as the tile that was
        // written.
        assertEquals(seen(AheadTile.read(file)), original);
    }
}
