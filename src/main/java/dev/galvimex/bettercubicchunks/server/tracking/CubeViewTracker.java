package dev.galvimex.bettercubicchunks.server.tracking;

import dev.galvimex.bettercubicchunks.core.CubePos;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.function.LongPredicate;

/**
 * Per-viewer cube tracking: each viewer's current view, a count of how many views want each
 * cube, and the wanted/unwanted transitions accumulated for the caller to drain.
 *
 * <p>Pure logic, no Minecraft types — cubes are identified by {@link CubePos} packed keys.
 */
public final class CubeViewTracker {

    /**
     * Keyed by the viewer's equals/hashCode. update() never stores an empty view here.
     */
    private final Map<Object, CubeTrackingView> views = new HashMap<>();
    
    /**
     * Number of views wanting each cube; a cube no view wants has no entry.
     */
    private final Long2IntMap wanted = new Long2IntOpenHashMap();
    
    /**
     * Transitions since the last drain; a cube that becomes wanted and unwanted again before
     * that point appears in neither.
     */
    private final LongSet pendingAdd = new LongOpenHashSet();
    private final LongSet pendingRemove = new LongOpenHashSet();

    public CubeViewTracker() {
        // The counting in increment/decrement relies on a missing cube reading as count 0.
        wanted.defaultReturnValue(0);
    }

    /**
     * Replaces a viewer's view; an empty view unregisters the viewer. Does nothing if the view is
     * unchanged, otherwise applies only the difference between the old and new views.
     */
    public void update(Object viewer, CubeTrackingView view) {
        CubeTrackingView old = views.getOrDefault(viewer, CubeTrackingView.EMPTY);
        // An unchanged view leaves every count untouched.
        if (old.equals(view)) return;

        if (view.isEmpty()) views.remove(viewer);
        else views.put(viewer, view);

        // Each cube in exactly one of the two views gets one increment or one decrement, so the
        // counts stay equal to the number of views containing each cube.
        CubeTrackingView.difference(old, view, this::increment, this::decrement);
    }

    /** Removes a viewer entirely, releasing everything their view wanted. */
    public void remove(Object viewer) {
        update(viewer, CubeTrackingView.EMPTY);
    }

    /**
     * The view currently registered for the given viewer, or {@link CubeTrackingView#EMPTY}.
     */
    public CubeTrackingView viewOf(Object viewer) {
        return views.getOrDefault(viewer, CubeTrackingView.EMPTY);
    }

    private void increment(long key) {
        int count = wanted.get(key);
        wanted.put(key, count + 1);
        // On a 0 to 1 transition, a pending removal from before the last drain is cancelled
        // instead of reporting an add. A cube unwanted and then wanted again between drains is
        // reported in neither set.
        if (count == 0 && !pendingRemove.remove(key)) {
            pendingAdd.add(key);
        }
    }

    private void decrement(long key) {
        int count = wanted.get(key);
        // The last wanting view is going, so the entry is dropped to keep wanted holding only
        // counted cubes. A still-pending add is cancelled rather than reported as a removal.
        if (count <= 1) {
            wanted.remove(key);
            if (!pendingAdd.remove(key)) pendingRemove.add(key);
        } else {
            wanted.put(key, count - 1);
        }
    }

    /**
     * Visits the cubes of all views in order of increasing distance from their view's centre,
     * stopping as soon as the visitor returns {@code false}. A cube in several views may be
     * visited more than once.
     */
    public void forEachNearestFirst(LongPredicate visitor) {
        if (views.isEmpty()) return;

        // The copy is iterated once per distance and is unaffected if the visitor changes views.
        CubeTrackingView[] all = views.values().toArray(new CubeTrackingView[0]);

        int maxDistance = -1;
        for (CubeTrackingView view : all) maxDistance = Math.max(maxDistance, view.maxDistance());

        // Distance is the outer loop, so all views' cubes at d come before any cube at d + 1 in
        // any view.
        for (int d = 0; d <= maxDistance; d++) {
            for (CubeTrackingView view : all) {
                if (!view.forEachAtDistance(d, visitor)) return;
            }
        }
    }

    public boolean isWanted(long cubeKey) { return wanted.containsKey(cubeKey); }

    /** The number of distinct cubes any viewer wants. */
    public int wantedCount() { return wanted.size(); }

    /**
     * The smallest {@link CubeTrackingView#distance} of the cube over all views containing it,
     * or {@link Integer#MAX_VALUE} if no view does.
     */
    public int priority(long cubeKey) {
        int x = CubePos.x(cubeKey);
        int y = CubePos.y(cubeKey);
        int z = CubePos.z(cubeKey);

        int best = Integer.MAX_VALUE;
        for (CubeTrackingView view : views.values()) {
            // Only views containing the cube count, because distance() is defined for any
            // coordinates.
            if (view.contains(x, y, z)) best = Math.min(best, view.distance(x, y, z));
        }
        return best;
    }

    /** Whether any viewer's centre is within the given number of cubes of this cube on every axis. */
    public boolean isNearViewer(int cubeX, int cubeY, int cubeZ, int radius) {
        for (CubeTrackingView view : views.values()) {
            if (view.isEmpty()) continue;
            // Unlike distance(), the vertical axis here is unweighted.
            if (Math.abs(view.centerX() - cubeX) <= radius
                    && Math.abs(view.centerY() - cubeY) <= radius
                    && Math.abs(view.centerZ() - cubeZ) <= radius) return true;
        }
        return false;
    }

    /** Visits each non-empty registered view. */
    public void forEachView(Consumer<CubeTrackingView> visitor) {
        for (CubeTrackingView view : views.values()) {
            if (!view.isEmpty()) visitor.accept(view);
        }
    }

    /**
     * Receives a viewer centre in cube coordinates.
     */
    @FunctionalInterface
    public interface CenterVisitor {
        void visit(int cubeX, int cubeY, int cubeZ);
    }

    /**
     * Visits the centre of each non-empty registered view without allocating a temporary list.
     */
    public void forEachCenter(CenterVisitor visitor) {
        for (CubeTrackingView view : views.values()) {
            if (!view.isEmpty()) visitor.visit(view.centerX(), view.centerY(), view.centerZ());
        }
    }

    /** Whether any view covers this X/Z column. */
    public boolean isColumnWanted(int cubeX, int cubeZ) {
        for (CubeTrackingView view : views.values()) {
            if (view.containsColumn(cubeX, cubeZ)) return true;
        }
        return false;
    }

    /**
     * Hands over and forgets the transitions accumulated since the last drain.
     */
    public void drain(LongConsumer onWanted, LongConsumer onUnwanted) {
        if (!pendingAdd.isEmpty()) {
            // Copying and clearing before the callbacks lets a callback update the tracker. Its
            // new transitions land in the cleared sets and are kept for the next drain.
            LongList adds = new LongArrayList(pendingAdd);
            pendingAdd.clear();
            adds.forEach(onWanted);
        }
        if (!pendingRemove.isEmpty()) {
            LongList removes = new LongArrayList(pendingRemove);
            pendingRemove.clear();
            removes.forEach(onUnwanted);
        }
    }

    /** Whether a drain would report anything. */
    public boolean hasPendingChanges() {
        return !pendingAdd.isEmpty() || !pendingRemove.isEmpty();
    }

    /** Enumerates the cubes currently wanted by any viewer. */
    public void forEachWanted(LongConsumer consumer) {
        // The keys are exactly the cubes with a count of at least 1.
        wanted.keySet().forEach(consumer);
    }
}
