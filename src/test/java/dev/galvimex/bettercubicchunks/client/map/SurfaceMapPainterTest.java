package dev.galvimex.bettercubicchunks.client.map;

import static org.junit.jupiter.api.Assertions.*;

import dev.galvimex.bettercubicchunks.api.LodSurfaceSource;

import org.junit.jupiter.api.Test;

class SurfaceMapPainterTest {
    int maxAskedX = Integer.MIN_VALUE;

    /** Column x=1 lies outside, rows z>=2 are under 6 blocks of water, (0,0) is declined when asked to. */
    LodSurfaceSource source(boolean decline) {
        return (x, z, detail, out) -> {
            maxAskedX = Math.max(maxAskedX, x);
            if (decline && x == 0 && z == 0) return false;
            out.outside = x == 1;
            out.ground = 64;
            out.water = z >= 2 ? 70 : 0;
            return true;
        };
    }

    @Test
    void paintsATileFromTheSurfaceSource() {
        int[] px = new int[16], heights = new int[25];
        assertTrue(SurfaceMapPainter.paint(source(false), null, 0, 0, 0, 4, px, heights));
        int land = px[0], water = px[2 * 4];
        assertEquals(0xFF, land >>> 24);
        assertTrue(((land >> 8) & 0xFF) > (land & 0xFF) && ((land >> 8) & 0xFF) > ((land >> 16) & 0xFF), "green land");
        assertEquals(0xFF, water >>> 24);
        assertTrue(((water >> 16) & 0xFF) > (water & 0xFF), "blue water");
        assertEquals(SurfaceMapPainter.BLANK, px[1]);
        assertEquals(70, heights[3 * 5 + 1]);

        maxAskedX = Integer.MIN_VALUE;
        assertTrue(SurfaceMapPainter.paint(source(false), new int[] {0, 0, 2, 3}, 0, 0, 0, 4, px, heights));
        assertEquals(SurfaceMapPainter.BLANK, px[3]);
        assertEquals(2, maxAskedX);
        assertFalse(SurfaceMapPainter.paint(source(true), null, 0, 0, 0, 4, px, heights));
    }
}
