/*
 * Checks BuriedCubes, which holds back cubes judged sealed underground and hands them out again
 * through its release calls. A fake Ground fixes the floor at cube y 4. It puts a viewer at column
 * (0, 9) and a cave view at (9, 9), and reports one opening set through openFrom and openDir, so
 * each test can steer which cube opens into which neighbour.
 */
package dev.galvimex.bettercubicchunks.server;

import static dev.galvimex.bettercubicchunks.core.CubePos.asLong;
import static org.junit.jupiter.api.Assertions.*;

import dev.galvimex.bettercubicchunks.core.CubePos;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class BuriedCubesTest {
    /** Flat ground at cube y 4; a viewer near cube (0, 0, 9); a cave seen at (9, 0, 9). */
    private long openFrom = Long.MIN_VALUE;
    private int[] openDir = {};
    private final BuriedCubes buried = new BuriedCubes(new BuriedCubes.Ground() {
        public int floorCube(int x, int z) { return 4; }
        public boolean nearViewer(int x, int y, int z) { return x == 0 && z == 9; }
        public boolean seenFromInside(int x, int y, int z) { return x == 9 && z == 9; }
        public boolean opensInto(int x, int y, int z, int dx, int dy, int dz) {
            // The key comparison comes first, so openDir is only read once openFrom matches a
            // cube; until a test sets both, nothing opens.
            return asLong(x, y, z) == openFrom && openDir[0] == dx && openDir[1] == dy && openDir[2] == dz;
        }
    });
    private final List<Long> pending = new ArrayList<>();

    @Test
    void onlySealedCubesStrictlyBelowTheFloorAndAwayFromViewersAreHeld() {
        openFrom = asLong(5, 0, 0);
        openDir = new int[] {-1, 0, 0};
        assertTrue(buried.hold(asLong(0, 3, 0)));
        assertTrue(buried.hold(asLong(6, 0, 0)));
        // Cube y 4 is the floor itself, and only cubes strictly below it are held.
        assertFalse(buried.hold(asLong(1, 4, 0)));
        assertFalse(buried.hold(asLong(0, 0, 9)));
        assertFalse(buried.hold(asLong(9, 0, 9)));
        // (5, 0, 0) opens towards -x, straight into this cube, so it is not sealed.
        assertFalse(buried.hold(asLong(4, 0, 0)));
        assertTrue(buried.isHeld(asLong(0, 3, 0)) && !buried.isHeld(asLong(1, 4, 0)));
        // From (1, 2, 0) the offset (-1, 1, 0) reaches the held (0, 3, 0), and no other held cube
        // touches it, so exactly that one bit is set.
        assertEquals(1 << CubePos.neighbourBit(-1, 1, 0), buried.heldNeighbours(asLong(1, 2, 0)));
    }

    @Test
    void aCubeOpeningIntoAHeldNeighbourReleasesOnlyThatOne() {
        buried.hold(asLong(0, 0, 0));
        buried.hold(asLong(2, 0, 0));
        openFrom = asLong(1, 0, 0);
        openDir = new int[] {1, 0, 0};
        buried.releaseOpenedInto(asLong(1, 0, 0), pending::add);
        assertEquals(List.of(asLong(2, 0, 0)), pending);
        assertFalse(buried.isHeld(asLong(2, 0, 0)));
        assertTrue(buried.isHeld(asLong(0, 0, 0)));
    }

    @Test
    void releaseNearAndWhereHandOverTheirMatchesOnce() {
        for (long key : new long[] {asLong(1, -1, 1), asLong(2, 0, 0), asLong(7, 0, 0), asLong(-7, 0, 0)}) buried.hold(key);
        buried.releaseNear(0, 0, 0, 1, pending::add);
        // The second call finds nothing left near the origin, so the cube is handed over once.
        buried.releaseNear(0, 0, 0, 1, pending::add);
        assertEquals(List.of(asLong(1, -1, 1)), pending);
        pending.clear();
        buried.releaseWhere(key -> Math.abs(CubePos.x(key)) > 5, pending::add);
        // Order is not fixed, so the set comparison is paired with a size check that would catch a
        // cube handed over twice.
        assertEquals(Set.of(asLong(-7, 0, 0), asLong(7, 0, 0)), Set.copyOf(pending));
        assertEquals(2, pending.size());
        assertTrue(buried.size() == 1 && buried.isHeld(asLong(2, 0, 0)));
    }
}
