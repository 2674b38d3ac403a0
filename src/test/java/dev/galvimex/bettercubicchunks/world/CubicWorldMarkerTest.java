/*
 * CubicWorldMarker holds a format version, a position packing and a flag. It writes itself to a
 * file under the world folder and reads or parses itself back, and incompatibilityReason compares
 * it with the packing in use, giving a text or null.
 */
package dev.galvimex.bettercubicchunks.world;

import static org.junit.jupiter.api.Assertions.*;

import dev.galvimex.bettercubicchunks.core.PositionPacking;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CubicWorldMarkerTest {
    @TempDir
    Path world;

    @Test
    void aWrittenMarkerReadsBackFromItsPath() throws Exception {
        // An empty world folder has no marker and reads as null.
        assertNull(CubicWorldMarker.read(world));
        CubicWorldMarker marker = new CubicWorldMarker(1, PositionPacking.TALL, false);
        marker.write(world);
        assertTrue(Files.isRegularFile(CubicWorldMarker.pathFor(world)));
        assertEquals(marker, CubicWorldMarker.read(world));
    }

    @Test
    void aMismatchedPackingOrNewerFormatIsRefusedWithItsReason() {
        CubicWorldMarker tall = new CubicWorldMarker(1, PositionPacking.TALL, true);
        String reason = CubicWorldMarker.incompatibilityReason(tall, PositionPacking.HUGE);
        assertNotNull(reason);
        assertTrue(reason.contains("TALL") && reason.contains("HUGE"), reason);
        assertNull(CubicWorldMarker.incompatibilityReason(tall, PositionPacking.TALL));
        // A missing marker gives no reason, here against HUGE.
        assertNull(CubicWorldMarker.incompatibilityReason(null, PositionPacking.HUGE));
        CubicWorldMarker newer = new CubicWorldMarker(CubicWorldMarker.CURRENT_FORMAT + 1, PositionPacking.TALL, true);
        assertTrue(CubicWorldMarker.incompatibilityReason(newer, PositionPacking.TALL).contains("newer"));
    }

    @Test
    void absentVersionAndStorageFieldsDefaultToVersionOneAndCubic() {
        // Lowercase huge is accepted, and the missing fields come back as version 1 and true.
        assertEquals(new CubicWorldMarker(1, PositionPacking.HUGE, true),
                CubicWorldMarker.parse("{ \"positionPacking\": \"huge\" }"));
    }
}
