/*
 * TerrainEdits records edited block rectangles under a dimension folder, giving each a rising
 * epoch; stale(x, z, since) tells whether an edit newer than since covered chunk column (x, z) or
 * a neighbour, and a reopened instance answers alike.
 */
package dev.galvimex.bettercubicchunks.server;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TerrainEditsTest {
    @TempDir
    Path dimension;

    @Test
    void columnsNearAnEditNewerThanThemAreStaleAlsoAfterAReopen() {
        TerrainEdits edits = new TerrainEdits(dimension);
        long start = edits.epoch();
        // blocks x 100..120, z 100..110: chunks 6..7 x 6, plus one chunk around
        long first = edits.record(100, 100, 120, 110);
        // Blocks -500..-490 shift to chunks -32..-31, so (-32, -31) has an edit newer than first
        // but none newer than second.
        long second = edits.record(-500, -500, -490, -490);
        for (TerrainEdits t : List.of(edits, new TerrainEdits(dimension))) {
            assertEquals(second, t.epoch());
            assertTrue(t.stale(6, 6, start));
            assertTrue(t.stale(8, 5, start));
            assertTrue(t.stale(5, 7, start));
            assertFalse(t.stale(9, 6, start));
            assertFalse(t.stale(6, 8, start));
            assertFalse(t.stale(6, 6, first));
            assertTrue(t.stale(-32, -31, first));
            assertFalse(t.stale(-32, -31, second));
        }
    }
}
