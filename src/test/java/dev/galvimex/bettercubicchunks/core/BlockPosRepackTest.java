/*
 * Checks, under the InGame extension, that BlockPos.asLong and BlockPos.of use the TALL layout:
 * sample positions at TALL's Y limits and just outside ±2047 round-trip and pack to the same long
 * as PositionPacking.TALL.pack.
 */
package dev.galvimex.bettercubicchunks.core;

import static org.junit.jupiter.api.Assertions.*;

import dev.galvimex.bettercubicchunks.InGame;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(InGame.class)
class BlockPosRepackTest {
    @Test
    void blockPosPacksTallYsWithTheTallLayout() {
        for (BlockPos pos : new BlockPos[] {new BlockPos(8388607, 32767, -8388608), new BlockPos(-5, -32768, 7),
                new BlockPos(123456, 2048, -654321), new BlockPos(1, -2049, 1)}) {
            long packed = BlockPos.asLong(pos.getX(), pos.getY(), pos.getZ());
            assertEquals(pos, BlockPos.of(packed));
            assertEquals(PositionPacking.TALL.pack(pos.getX(), pos.getY(), pos.getZ()), packed);
        }
        assertEquals(16, BlockPos.PACKED_Y_LENGTH);
        // Worked case (1, -1, 3): X sits from bit 40, Z from bit 16, and Y takes the low 16 bits,
        // so -1 becomes 0xFFFF.
        assertEquals(1L << 40 | 3L << 16 | 0xFFFFL, BlockPos.asLong(1, -1, 3));
    }
}
