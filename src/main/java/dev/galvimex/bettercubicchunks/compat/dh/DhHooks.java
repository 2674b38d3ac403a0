package dev.galvimex.bettercubicchunks.compat.dh;

import com.seibel.distanthorizons.api.methods.cubic.DhApiCubic;
import com.seibel.distanthorizons.core.api.internal.chunkUpdating.WorldChunkUpdateManager;
import com.seibel.distanthorizons.core.file.fullDatafile.GeneratedFullDataSourceProvider;
import com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataUpdatePropagatorV2;
import com.seibel.distanthorizons.core.util.threading.PriorityTaskPicker;
import com.seibel.distanthorizons.core.util.threading.ThreadPoolUtil;
import com.seibel.distanthorizons.core.wrapperInterfaces.misc.IServerPlayerWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.chunk.CubicColumnState;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;
import dev.galvimex.bettercubicchunks.compat.dh.cubic.BccCubicDhWorldGenerator;
import dev.galvimex.bettercubicchunks.compat.dh.cubic.DhCubicHandOff;
import dev.galvimex.bettercubicchunks.compat.dh.cubic.DhCubicPregen;
import dev.galvimex.bettercubicchunks.config.BccConfig;
import dev.galvimex.bettercubicchunks.platform.Services;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;

import org.jetbrains.annotations.Nullable;

/**
 * The integration-facing facade: one entry point per BCC hook.
 *
 * <ul>
 *   <li>{@link #onColumnChanged} / {@link #onCubeChanged}: something changed, LODs may be stale. With cubic LODs the
 *       change is passed to {@link DhCubicHandOff}; otherwise the column is marked dirty for the quiet-time sweep.</li>
 *   <li>{@link #beforeColumnLeaves}: a column is about to unload. A dirty column is snapshotted and kept pending until
 *       DH accepts it; under pressure a non-forced unload is deferred instead.</li>
 *   <li>{@link #tick}: quiet-time discipline. A dirty column is refreshed and handed over once it has been quiet for
 *       {@link #QUIET_TICKS} game ticks, or once it first became dirty {@link #MAX_WAIT_TICKS} ago.</li>
 * </ul>
 *
 * <p>The {@link Bridge} holds everything that needs more than this class touches of DH.
 */
public final class DhHooks {
    /** Game ticks a column must stay unchanged before its LODs are refreshed. */
    private static final long QUIET_TICKS = 40;

    /** Upper bound on the wait since a column first became dirty, so a column that keeps changing is still refreshed. */
    private static final long MAX_WAIT_TICKS = 600;

    /** Per-tick time budget of the quiet-time sweep. */
    private static final long QUIET_BUDGET_NANOS = 2_000_000L;

    /** Per-tick time budget for snapshotting columns that are leaving the world. */
    private static final long LEAVING_BUDGET_NANOS = 3_000_000L;

    /** Pending hand-offs beyond which non-forced unloads are deferred. */
    private static final int PENDING_CAP = 512;

    /** Pending columns handed over per tick at most. */
    private static final int PENDING_PER_TICK = 32;

    /** column -> game tick of its most recent invalidation, per level. */
    private static final Map<Level, Long2LongOpenHashMap> DIRTY = new WeakHashMap<>();
    /** column -> tick at which it FIRST became dirty: the clock for {@link #MAX_WAIT_TICKS}. */
    private static final Map<Level, Long2LongOpenHashMap> FIRST_DIRTY = new WeakHashMap<>();
    /** level -> (column -> snapshots awaiting a hand-off), filled when a dirty column leaves the world. */
    private static final Map<Level, LinkedHashMap<Long, List<PendingHandOff>>> PENDING = Collections.synchronizedMap(new WeakHashMap<>());
    /** level -> {tick, nanoseconds spent snapshotting leaving columns on that tick}. */
    private static final Map<Level, long[]> LEAVING_SPENT = Collections.synchronizedMap(new WeakHashMap<>());

    /** A snapshot waiting for DH to accept it, with the band wrapper it was taken for. */
    private record PendingHandOff(ProtoChunk copy, ILevelWrapper wrapper) {}

    /** Set once the bridge is installed; gates every hook so BCC without DH pays nothing. */
    @Nullable
    private static volatile Bridge bridge;

    /**
     * True while a snapshot is being handed into DH, so that hooks triggered by the hand-off itself do not mark the
     * column again. Thread-local because hand-offs can run on several threads.
     */
    private static final ThreadLocal<Boolean> HANDING_OFF = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /** The narrow API surface the bridge provides: everything compiled against DH lives on the other side of it. */
    public interface Bridge {
        /** Pushes the given chunk into DH for the given band wrapper. */
        void refresh(Level level, ChunkAccess leaving, ILevelWrapper wrapper);

        /** The level's plain wrapper (band 0). */
        ILevelWrapper plainWrapper(Level level);

        /** A new band wrapper derived from the given parent wrapper. */
        ILevelWrapper newBandWrapper(Level level, ILevelWrapper parent, int band);

        /** The player's corresponding DH wrapper. */
        IServerPlayerWrapper playerWrapper(ServerPlayer player);
    }

    private DhHooks() {}

    /** True once the bridge is installed. False means every hook below is a no-op. */
    public static boolean active() {
        return bridge != null;
    }

    /** True when the bridge is installed and DH supports cubic LODs. */
    public static boolean cubicLods() {
        return bridge != null && DhCubicSupport.available();
    }

    /**
     * Terrain really changed: make DH draw the new shape instead of the one it generated earlier.
     */
    public static void terrainChanged(ServerLevel level, int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        // Integer.MIN_VALUE and Integer.MAX_VALUE mean an unbounded Y range, which selects the
        // full-column regeneration in the overload below.
        terrainChanged(level, minChunkX, minChunkZ, maxChunkX, maxChunkZ,
                Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public static void terrainChanged(ServerLevel level, int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ,
                                      int minBlockY, int maxBlockY) {
        // The volatile bridge is read once, so the whole method works with one value.
        Bridge b = bridge;
        if (b == null) {
            return;
        }
        // Without cubic LODs this method does nothing: the quiet-time sweep only reacts to the
        // change hooks.
        if (cubicLods()) {
            BccCubicDhWorldGenerator.invalidate(level, minChunkX, minChunkZ, maxChunkX, maxChunkZ);
            DhCubicHandOff.forget(level, minChunkX, minChunkZ, maxChunkX, maxChunkZ);
            DhCubicPregen.terrainChanged(level, minChunkX, minChunkZ, maxChunkX, maxChunkZ);
            // A bounded Y range uses the ranged regeneration when this DH offers it.
            if (minBlockY > Integer.MIN_VALUE || maxBlockY < Integer.MAX_VALUE) {
                try {
                    // Returning here skips the full-column regeneration, so a successful ranged
                    // call never regenerates the column twice.
                    DhApiCubic.regenerateCubicLods(b.plainWrapper(level), minChunkX, minChunkZ, maxChunkX, maxChunkZ, minBlockY, maxBlockY);
                    return;
                } catch (LinkageError ignored) {
                    // Older cubic API: fall back to the full column range below.
                }
            }
            try {
                // Reached for an unbounded range, or when the ranged overload is missing from this
                // DH.
                DhApiCubic.regenerateCubicLods(b.plainWrapper(level), minChunkX, minChunkZ, maxChunkX, maxChunkZ);
            } catch (LinkageError e) {
                // The warning is logged once per run, not on every terrain edit.
                if (!regenerateUnsupportedLogged) {
                    regenerateUnsupportedLogged = true;
                    BetterCubicChunks.LOGGER.warn("This Distant Horizons cannot regenerate LODs after a terrain edit (cubic API version 2 needed): distant terrain shows edits only where it is generated afresh");
                }
            }
            return;
        }
    }

    private static volatile boolean regenerateUnsupportedLogged;

    /** True while a snapshot is being handed into DH; see {@link #HANDING_OFF}. */
    public static boolean isHandingOff() {
        return HANDING_OFF.get();
    }

    @Nullable
    public static Bridge bridge() {
        return bridge;
    }

    /** Installs the bridge, only when DH is loaded and the integration is enabled in the config. */
    public static void setBridge(Bridge value) {
        // When DH is not loaded or the integration is disabled, the bridge stays null and every
        // hook stays a no-op.
        if (Services.PLATFORM.isModLoaded("distanthorizons") && BccConfig.get().compat().distantHorizons()) {
            bridge = value;
        }
    }

    /** A sub-chunk was written: its column's LODs may now be stale. */
    public static void onCubeChanged(Level level, int cubeX, int cubeY, int cubeZ) {
        if (bridge == null) {
            return;
        }
        if (cubicLods()) {
            DhCubicHandOff.onCubeChanged(level, cubeX, cubeY, cubeZ);
            return;
        }
        onColumnChanged(level, cubeX, cubeZ);
    }

    /** A cube's light changed: only the cubic path reacts to it. */
    public static void onCubeLightChanged(Level level, int cubeX, int cubeY, int cubeZ) {
        // cubicLods() already checks the bridge, so no separate null check is needed.
        if (cubicLods()) {
            DhCubicHandOff.onCubeChanged(level, cubeX, cubeY, cubeZ);
        }
    }

    /** Decoration of a column finished. */
    public static void onColumnDecorated(Level level, int chunkX, int chunkZ) {
        // On the cubic path a decoration change reaches DH through the cube hooks, so only the
        // column path marks it here.
        if (bridge != null && !cubicLods()) {
            onColumnChanged(level, chunkX, chunkZ);
        }
    }

    /** A column's content changed: mark it dirty for the quiet-time sweep. */
    public static void onColumnChanged(Level level, int chunkX, int chunkZ) {
        if (bridge == null) {
            return;
        }
        if (cubicLods()) {
            DhCubicHandOff.onColumnChanged(level, chunkX, chunkZ);
            return;
        }
        long key = ChunkPos.asLong(chunkX, chunkZ);
        long now = level.getGameTime();
        // The DIRTY monitor guards both DIRTY and FIRST_DIRTY, so their entries change together.
        synchronized (DIRTY) {
            // Overwriting with the current tick restarts the quiet clock on every change.
            DIRTY.computeIfAbsent(level, l -> new Long2LongOpenHashMap()).put(key, now);
            Long2LongOpenHashMap first = FIRST_DIRTY.computeIfAbsent(level, l -> new Long2LongOpenHashMap());
            // The first mark is kept, so repeated changes do not postpone MAX_WAIT_TICKS. Marked
            // at tick 100 and changed every 10 ticks, the column never goes quiet but is due at
            // tick 700.
            if (!first.containsKey(key)) {
                first.put(key, now); // first dirty mark since the last refresh
            }
        }
    }

    /**
     * Called before a column unloads. A dirty column is snapshotted per active band and kept pending until DH accepts
     * it. Returns false to defer a non-forced unload while the pending cap or the per-tick budget is exhausted.
     */
    public static boolean beforeColumnLeaves(ServerLevel level, LevelChunk chunk, boolean eagerColumnExit) {
        if (bridge == null) {
            return true;
        }
        if (cubicLods()) {
            // On the cubic path only an eager exit is handed over, and the unload is never
            // deferred.
            if (eagerColumnExit) {
                DhCubicHandOff.beforeColumnUnloads(level, chunk);
            }
            return true;
        }
        long key = chunk.getPos().toLong();
        synchronized (DIRTY) {
            Long2LongOpenHashMap dirty = DIRTY.get(level);
            // The dirty check is made under the lock, which is then released while snapshotting.
            if (dirty == null || !dirty.containsKey(key)) {
                return true; // not dirty: DH already has the current state
            }
        }
        LinkedHashMap<Long, List<PendingHandOff>> pending = PENDING.computeIfAbsent(level, l -> new LinkedHashMap<>());
        // Only a forced unload may exceed the caps.
        long now = level.getGameTime();
        // spent holds {tick, nanoseconds}; a new game tick resets the nanosecond count.
        long[] spent = LEAVING_SPENT.computeIfAbsent(level, l -> new long[]{now, 0});
        if (spent[0] != now) {
            spent[0] = now;
            spent[1] = 0;
        }
        // Only an eager (forced) exit bypasses the cap and the budget. The check runs before this
        // column's cost is added, so one column may overrun: with 2.5 ms spent, a 1 ms snapshot
        // brings the tick to 3.5 ms, and later columns are deferred.
        if (!eagerColumnExit && (pending.size() >= PENDING_CAP || spent[1] >= LEAVING_BUDGET_NANOS)) {
            return false;
        }
        long start = System.nanoTime();
        List<PendingHandOff> copies = new ArrayList<>(1);
        CubicColumnState state = ((ICubicColumn) chunk).bcc$state();
        // A column with no materialized cubes gets no copies. Its older pending entry is still
        // dropped and its dirty mark cleared below.
        boolean materialized = state != null && state.materializedCount() > 0;
        boolean retryLater = false;
        if (materialized) {
            List<ILevelWrapper> wrappers = DhBandRegistry.activeWrappers(level);
            retryLater = wrappers.isEmpty();
            for (ILevelWrapper wrapper : wrappers) {
                DhColumnSnapshot.Result snapshot = DhColumnSnapshot.of(level, chunk, DhBands.bandOf(wrapper));
                if (snapshot.verdict() == DhColumnSnapshot.Verdict.RETRY) {
                    retryLater = true;
                }
                if (snapshot.chunk() != null) {
                    copies.add(new PendingHandOff(snapshot.chunk(), wrapper));
                }
            }
        }
        if (retryLater && !eagerColumnExit) {
            spent[1] += System.nanoTime() - start;
            return false; // no band wrapper yet or a band asked to retry: keep the column loaded and dirty
        }
        // Removing before putting also moves the column to the end of the insertion order, so it
        // drains after columns that left earlier.
        if (!copies.isEmpty() || !materialized) {
            pending.remove(key); // a fresh copy supersedes an older pending one: one (newest) hand-off per column
        }
        if (!copies.isEmpty()) {
            pending.put(key, copies);
        }
        // Only snapshotting time is charged, per level and tick.
        spent[1] += System.nanoTime() - start;
        // The dirty mark is cleared because the pending snapshot now carries the column's state,
        // and the column is leaving the world.
        synchronized (DIRTY) {
            Long2LongOpenHashMap dirty = DIRTY.get(level);
            if (dirty != null) {
                dirty.remove(key);
            }
            Long2LongOpenHashMap first = FIRST_DIRTY.get(level);
            if (first != null) {
                first.remove(key);
            }
        }
        return true;
    }

    /** Before a single sub-chunk of a column unloads; same contract as {@link #beforeColumnLeaves}. */
    public static boolean beforeCubeLeaves(ServerLevel level, LevelChunk chunk, int cubeY) {
        if (bridge == null) {
            return true;
        }
        if (cubicLods()) {
            return DhCubicHandOff.beforeCubeLeaves(level, chunk.getPos().x, cubeY, chunk.getPos().z);
        }
        // Without cubic LODs, a single cube leaving is treated as a non-forced column exit and may
        // be deferred.
        return beforeColumnLeaves(level, chunk, false);
    }

    /**
     * Hands pending snapshots over in insertion order, up to {@link #PENDING_PER_TICK} columns and only while DH accepts
     * updates. Returns the number of columns handed over.
     */
    private static int drainPending(Level level, Bridge current) {
        LinkedHashMap<Long, List<PendingHandOff>> pending = PENDING.get(level);
        if (pending == null || pending.isEmpty()) {
            return 0;
        }
        int handed = 0;
        Iterator<List<PendingHandOff>> it = pending.values().iterator();
        // Backpressure is checked before each column. All band snapshots of a column are handed
        // over together, and handed counts columns, not snapshots.
        while (it.hasNext() && handed < PENDING_PER_TICK && dhAcceptsUpdates()) {
            for (PendingHandOff copy : it.next()) {
                handOff(level, current, copy.copy(), copy.wrapper());
            }
            // The entry is removed only after all its snapshots were passed. If refresh throws, it
            // stays pending.
            it.remove();
            handed++;
        }
        return handed;
    }

    /** Pushes one snapshot into DH with the re-entrancy flag set. */
    private static void handOff(Level level, Bridge current, ProtoChunk copy, ILevelWrapper wrapper) {
        // The finally block clears the flag even when refresh throws, so later hooks on this
        // thread are not suppressed.
        HANDING_OFF.set(Boolean.TRUE);
        try {
            current.refresh(level, copy, wrapper);
        } finally {
            HANDING_OFF.set(Boolean.FALSE);
        }
    }

    /** Drops the dirty marks of all client-side levels. */
    public static void discardClientDirty() {
        if (cubicLods()) {
            DhCubicHandOff.discardClientDirty();
            return;
        }
        synchronized (DIRTY) {
            // Server-side levels keep their marks.
            DIRTY.keySet().removeIf(Level::isClientSide);
            FIRST_DIRTY.keySet().removeIf(Level::isClientSide);
        }
    }

    public static void tick(Level level) {
        if (bridge == null) {
            return;
        }
        if (cubicLods()) {
            DhCubicHandOff.tick(level);
            if (level instanceof ServerLevel s) {
                DhCubicPregen.tick(s);
            }
            return;
        }
        // The band tracker is ticked before band wrappers are read below.
        if (level instanceof ServerLevel s) {
            DhBandTracker.tick(s);
        }
        long now = level.getGameTime();
        // Pending hand-offs first: their columns have already left the world.
        Bridge pendingBridge = bridge;
        if (pendingBridge != null) {
            drainPending(level, pendingBridge);
        }
        Long2LongOpenHashMap due;
        synchronized (DIRTY) {
            Long2LongOpenHashMap dirty = DIRTY.get(level);
            if (dirty == null || dirty.isEmpty()) {
                return;
            }
            due = new Long2LongOpenHashMap();
            Long2LongOpenHashMap first = FIRST_DIRTY.get(level);
            // Due entries are copied with the tick of their mark, so the removal below can tell
            // whether the column was marked again meanwhile.
            for (var it = dirty.long2LongEntrySet().iterator(); it.hasNext(); ) {
                Long2LongMap.Entry e = it.next();
                // Without a first-dirty entry, the latest mark also serves as the MAX_WAIT_TICKS
                // clock.
                long firstMarked = first == null ? e.getLongValue() : first.getOrDefault(e.getLongKey(), e.getLongValue());
                // Marked at tick 100, a column is due at tick 140 if unchanged, or at 700 at the
                // latest if its first mark was at 100.
                if (now - e.getLongValue() >= QUIET_TICKS || now - firstMarked >= MAX_WAIT_TICKS) {
                    due.put(e.getLongKey(), e.getLongValue());
                }
            }
        }
        if (due.isEmpty()) {
            return;
        }
        Bridge current = bridge;
        if (current == null) {
            return;
        }
        List<ILevelWrapper> wrappers = level.isClientSide ? DhClientBands.activeWrappers(level) : DhBandRegistry.activeWrappers(level);
        if (wrappers.isEmpty()) {
            return; // no band wrapper yet: leave the columns dirty and try again next tick
        }
        // Nearest first means the time budget goes to the columns closest to players.
        long[] keys = nearestFirst(level, due.keySet().toLongArray());
        long deadline = System.nanoTime() + QUIET_BUDGET_NANOS;
        int refreshed = 0;
        var retry = new LongOpenHashSet();
        var pending = PENDING.get(level);
        for (long key : keys) {
            // keys[0..refreshed) is the processed prefix. It includes columns skipped below, so
            // their marks are cleared too.
            if (System.nanoTime() > deadline || !dhAcceptsUpdates()) {
                break; // unswept columns simply wait for a later tick
            }
            refreshed++;
            // A column not loaded as a full LevelChunk is dropped without a snapshot.
            if (!(level.getChunkSource().getChunkNow(ChunkPos.getX(key), ChunkPos.getZ(key)) instanceof LevelChunk chunk)) {
                continue;
            }
            CubicColumnState state = ((ICubicColumn) chunk).bcc$state();
            if (state == null || state.materializedCount() == 0) {
                continue;
            }
            boolean handedOver = false;
            for (ILevelWrapper wrapper : wrappers) { // one snapshot per band
                DhColumnSnapshot.Result snapshot = DhColumnSnapshot.of(level, chunk, DhBands.bandOf(wrapper));
                // RETRY is noted even when a snapshot is returned, and the remaining bands are
                // still tried.
                if (snapshot.verdict() == DhColumnSnapshot.Verdict.RETRY) {
                    retry.add(key);
                }
                if (snapshot.chunk() == null) {
                    continue;
                }
                handOff(level, current, snapshot.chunk(), wrapper);
                handedOver = true;
            }
            if (handedOver && pending != null) {
                // This live push is at least as new as any pending snapshot of the column.
                pending.remove(key);
            }
        }
        synchronized (DIRTY) {
            Long2LongOpenHashMap dirty = DIRTY.get(level);
            Long2LongOpenHashMap first = FIRST_DIRTY.get(level);
            if (dirty != null) {
                for (int i = 0; i < refreshed; i++) {
                    // A retried column gets fresh quiet and first-dirty clocks, so it waits
                    // QUIET_TICKS again, and MAX_WAIT_TICKS counts anew.
                    if (retry.contains(keys[i])) {
                        dirty.put(keys[i], now); // retry later with a fresh clock
                        if (first != null) {
                            first.put(keys[i], now);
                        }
                    } else if (dirty.remove(keys[i], due.get(keys[i]))) {
                        if (first != null) {
                            first.remove(keys[i]);
                        }
                    } else if (first != null) {
                        first.put(keys[i], now);
                    }
                }
            }
        }
    }

    /**
     * Backpressure check: DH's chunk update queue must be below half of its maximum retrieval queue count, and both the
     * render-loading and the file-handler executor queues below a quarter of its maximum propagate task count.
     */
    private static boolean dhAcceptsUpdates() {
        // With a maximum retrieval count of 100, updates stop once 50 chunk updates are queued.
        if (WorldChunkUpdateManager.INSTANCE.getTotalQueuedCount()
                >= GeneratedFullDataSourceProvider.getMaxRetrievalQueueCount() / 2) {
            return false;
        }
        // Integer division: a maximum of 10 gives a limit of 2.
        int limit = FullDataUpdatePropagatorV2.getMaxPropagateTaskCount() / 4;
        PriorityTaskPicker.Executor renderLoader = ThreadPoolUtil.getRenderLoadingExecutor();
        PriorityTaskPicker.Executor fileHandler = ThreadPoolUtil.getFileHandlerExecutor();
        // A missing executor counts as an empty queue.
        return (renderLoader == null || renderLoader.getQueueSize() < limit)
                && (fileHandler == null || fileHandler.getQueueSize() < limit);
    }

    /** Column keys ordered by distance to the nearest player, nearest first. */
    private static long[] nearestFirst(Level level, long[] keys) {
        var players = level.players();
        // With no players, or fewer than two keys, the input array is returned unsorted.
        if (players.isEmpty() || keys.length < 2) {
            return keys;
        }
        int[] px = new int[players.size()];
        int[] pz = new int[players.size()];
        for (int i = 0; i < px.length; i++) {
            ChunkPos pos = players.get(i).chunkPosition();
            px[i] = pos.x;
            pz[i] = pos.z;
        }
        // Sort (distance, index) pairs packed as distance << 32 | index: one long sort instead of object boxing per column.
        long[] order = new long[keys.length];
        for (int i = 0; i < keys.length; i++) {
            int x = ChunkPos.getX(keys[i]);
            int z = ChunkPos.getZ(keys[i]);
            int best = Integer.MAX_VALUE;
            for (int p = 0; p < px.length; p++) {
                // Chebyshev distance in chunks: the larger of the X and Z offsets to the closest
                // player.
                best = Math.min(best, Math.max(Math.abs(x - px[p]), Math.abs(z - pz[p]))); // Chebyshev distance
            }
            // The distance sits in the high 32 bits and the index in the low 32 bits. Distance 3
            // at index 5 packs to (3L << 32) | 5, so the sort orders by distance, then by index.
            order[i] = ((long) best << 32) | i;
        }
        Arrays.sort(order);
        long[] sorted = new long[keys.length];
        for (int i = 0; i < keys.length; i++) {
            // The low 32 bits give back the original index.
            sorted[i] = keys[(int) order[i]];
        }
        return sorted;
    }

    /** Dimension closed: drop its dirty marks, pending snapshots, budget book and band state. */
    public static void onLevelClosed(Level level) {
        // The cubic path only releases cubic state; column-path maps are left as they are.
        if (cubicLods()) {
            if (level instanceof ServerLevel s) {
                DhCubicPregen.onLevelClosed(s);
            }
            DhCubicHandOff.onLevelClosed(level);
            return;
        }
        synchronized (DIRTY) {
            DIRTY.remove(level);
            FIRST_DIRTY.remove(level);
        }
        // Pending snapshots of a closed level are discarded, not handed over.
        PENDING.remove(level);
        LEAVING_SPENT.remove(level);
        if (level instanceof ServerLevel s) {
            DhBandTracker.onLevelClosed(s);
        }
        DhBandRegistry.forget(level);
    }
}
