/*
 * CubeTrackingView describes the cubes one viewer sees: a square of columns, a vertical span
 * clamped to world bounds and an optional ground band. CubeViewTracker counts viewers per cube
 * across named views and queues the cube keys that became wanted or unwanted until drain. It also
 * orders wanted cubes by priority. The tests cover view contents, differences, shared counting,
 * cancelled changes and nearest-first walks.
 */
package dev.galvimex.bettercubicchunks.server.tracking;

import static dev.galvimex.bettercubicchunks.core.CubePos.asLong;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CubeViewTrackerTest {
    // Main span 3..7 clamped to 3..6 by the world top, plus the ground band -3..-2.
    private static final CubeTrackingView VIEW = CubeTrackingView.of(0, 5, 0, 1, 2, -4, 6).withGround(-3, -2);
    private final CubeViewTracker tracker = new CubeViewTracker();
    private final Set<Long> added = new HashSet<>(), removed = new HashSet<>();

    /**
     * Clearing first leaves in added and removed only what this drain reports.
     */
    private void drain() {
        added.clear();
        removed.clear();
        tracker.drain(added::add, removed::add);
    }

    private static Set<Long> cubes(CubeTrackingView view) {
        Set<Long> all = new HashSet<>();
        // Brute force over a -9..9 box gives the reference set, so every view tested must fit in
        // it.
        for (int x = -9; x <= 9; x++) for (int y = -9; y <= 9; y++) for (int z = -9; z <= 9; z++)
            if (view.contains(x, y, z)) all.add(asLong(x, y, z));
        return all;
    }

    @Test
    void aViewerWantsTheCubesOfItsClampedSpanAndGroundBand() {
        tracker.update("a", VIEW);
        drain();
        Set<Long> expected = new HashSet<>();
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
            for (int y : new int[] {-3, -2, 3, 4, 5, 6}) expected.add(asLong(x, y, z));
        assertEquals(expected, added);
        assertEquals(expected, cubes(VIEW));
        // 3 × 3 columns times 6 layers, two in the band and four in the span, gives 54.
        assertEquals(54, VIEW.size());
        assertTrue(tracker.isWanted(asLong(1, 6, -1)) && tracker.isColumnWanted(-1, 1));
        // y 7 lies above the clamp, y 0 lies between band and span, and x 2 lies outside the
        // radius.
        assertFalse(tracker.isWanted(asLong(0, 7, 0)) || tracker.isWanted(asLong(0, 0, 0))
                || tracker.isWanted(asLong(2, 4, 0)) || tracker.isColumnWanted(2, 0));
    }

    @Test
    void movingReportsExactlyTheCubesThatEnterAndLeave() {
        // Spans -2..2 and 4..6, one layer apart; VIEW's band -3..-2 lies wholly below 4..6.
        CubeTrackingView moved = CubeTrackingView.of(1, 5, -1, 1, 1, -4, 6).withGround(-2, 2);
        Set<Long> enter = cubes(moved), leave = cubes(VIEW);
        enter.removeAll(cubes(VIEW));
        leave.removeAll(cubes(moved));
        List<Long> in = new ArrayList<>(), out = new ArrayList<>();
        CubeTrackingView.difference(VIEW, moved, in::add, out::add);
        assertEquals(enter, Set.copyOf(in));
        assertEquals(leave, Set.copyOf(out));
        // Equal sizes show that difference reports each cube only once.
        assertEquals(enter.size() + leave.size(), in.size() + out.size());
        tracker.update("a", VIEW);
        drain();
        tracker.update("a", moved);
        drain();
        assertEquals(enter, added);
        assertEquals(leave, removed);
        tracker.remove("a");
        assertEquals(0, tracker.wantedCount());
    }

    @Test
    void sharedCubesStayWantedUntilTheLastViewerLeaves() {
        tracker.update("a", VIEW);
        // b sees only layer 5 of columns x 0..2, z -1..1: 9 cubes, 6 of them shared with a.
        tracker.update("b", CubeTrackingView.of(1, 5, 0, 1, 0, -4, 6));
        drain();
        tracker.remove("a");
        drain();
        assertTrue(tracker.isWanted(asLong(0, 5, 0)) && !removed.contains(asLong(0, 5, 0)));
        // a's 54 cubes minus the 6 that b still sees is 48; the 9 removed later are b's.
        assertEquals(48, removed.size());
        tracker.remove("b");
        drain();
        assertEquals(0, tracker.wantedCount());
        assertEquals(9, removed.size());
    }

    @Test
    void aChangeUndoneBeforeTheDrainIsNotReported() {
        tracker.update("a", VIEW);
        tracker.remove("a");
        // Removing before any drain undoes the update, so nothing is queued.
        assertFalse(tracker.hasPendingChanges());
        tracker.update("a", VIEW);
        drain();
        tracker.remove("a");
        // After a drain, a remove undone by the same update also cancels out.
        tracker.update("a", VIEW);
        assertFalse(tracker.hasPendingChanges());
    }

    @Test
    void nearestFirstVisitsEachCubeOnceByWeightedDistanceAndStopsWhenAsked() {
        CubeTrackingView view = CubeTrackingView.of(0, 0, 0, 2, 3, -9, 9, 2);
        tracker.update("a", view);
        List<Long> seen = new ArrayList<>();
        tracker.forEachNearestFirst(key -> seen.add(key));
        assertEquals(cubes(view), new HashSet<>(seen));
        assertEquals(seen.size(), view.size());
        for (int i = 1; i < seen.size(); i++) assertTrue(tracker.priority(seen.get(i - 1)) <= tracker.priority(seen.get(i)));
        assertEquals(4, tracker.priority(asLong(0, -2, 1)));
        assertEquals(2, tracker.priority(asLong(0, 3, 0)));
        // x 3 is outside the horizontal radius 2, so no viewer wants it and its priority is
        // Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, tracker.priority(asLong(3, 0, 0)));
        int[] count = {0};
        // Returning false stops the walk: the third call finds 3 < 3 false, so exactly three cubes
        // are visited.
        tracker.forEachNearestFirst(key -> ++count[0] < 3);
        assertEquals(3, count[0]);
        assertTrue(tracker.isNearViewer(3, -3, 0, 3) && !tracker.isNearViewer(0, 4, 0, 3));
    }
}
