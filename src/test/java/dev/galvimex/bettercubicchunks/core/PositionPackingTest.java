/*
 * Checks each PositionPacking layout at the limits of its range. Packing and unpacking all eight
 * corner points gives back the same coordinates, and canRepresent accepts the corners but refuses
 * one step past them on each axis. fromName ignores case and throws for an unknown name or null.
 */
package dev.galvimex.bettercubicchunks.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

class PositionPackingTest {
    @Test
    void eachPackingRoundTripsItsRangeEdgesAndRefusesJustOutside() {
        // packing -> {largest Y, largest X/Z}; the smallest values are one further from zero
        Map<PositionPacking, int[]> ranges = Map.of(
                PositionPacking.VANILLA, new int[] {2047, 33554431},
                PositionPacking.TALL, new int[] {32767, 8388607},
                PositionPacking.HUGE, new int[] {524287, 2097151});
        // Minimums are -max - 1. The bit widths fill 64 bits: VANILLA 12 + 26 + 26, TALL 16 + 24 +
        // 24, HUGE 20 + 22 + 22; for TALL, Y runs from -32768 to 32767.
        ranges.forEach((p, max) -> {
            int maxY = max[0], minY = -maxY - 1, maxXZ = max[1], minXZ = -maxXZ - 1;
            assertEquals(minY, p.minBlockY(), p.name());
            assertEquals(maxY, p.maxBlockY(), p.name());
            assertEquals(maxXZ, p.maxBlockXZ(), p.name());
            for (int x : new int[] {minXZ, maxXZ}) {
                for (int y : new int[] {minY, maxY}) {
                    for (int z : new int[] {minXZ, maxXZ}) {
                        long packed = p.pack(x, y, z);
                        assertEquals(x, p.unpackX(packed), p.name());
                        assertEquals(y, p.unpackY(packed), p.name());
                        assertEquals(z, p.unpackZ(packed), p.name());
                        assertTrue(p.canRepresent(x, y, z), p.name());
                    }
                }
            }
            // Only one axis steps outside at a time, with the others at 0, so each refusal can
            // only come from that axis.
            assertFalse(p.canRepresent(minXZ - 1, 0, 0), p.name());
            assertFalse(p.canRepresent(maxXZ + 1, 0, 0), p.name());
            assertFalse(p.canRepresent(0, minY - 1, 0), p.name());
            assertFalse(p.canRepresent(0, maxY + 1, 0), p.name());
            assertFalse(p.canRepresent(0, 0, minXZ - 1), p.name());
            assertFalse(p.canRepresent(0, 0, maxXZ + 1), p.name());
        });
    }

    @Test
    void fromNameIgnoresCaseAndRefusesUnknownNames() {
        assertEquals(PositionPacking.TALL, PositionPacking.fromName("tall"));
        assertEquals(PositionPacking.HUGE, PositionPacking.fromName("Huge"));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> PositionPacking.fromName("wide"));
        // The message quotes the name that was refused.
        assertTrue(e.getMessage().contains("'wide'"));
        // Null is refused with the same exception type as an unknown name.
        assertThrows(IllegalArgumentException.class, () -> PositionPacking.fromName(null));
    }
}
