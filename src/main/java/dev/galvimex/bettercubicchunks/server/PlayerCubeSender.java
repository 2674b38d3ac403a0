package dev.galvimex.bettercubicchunks.server;

import dev.galvimex.bettercubicchunks.chunk.CubicColumnState;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;
import dev.galvimex.bettercubicchunks.config.BccConfig;
import dev.galvimex.bettercubicchunks.core.CubePos;
import dev.galvimex.bettercubicchunks.core.CubeStatus;
import dev.galvimex.bettercubicchunks.core.CubicStats;
import dev.galvimex.bettercubicchunks.mixin.core.accessor.ConnectionAccessor;
import dev.galvimex.bettercubicchunks.mixin.core.accessor.ServerCommonPacketListenerAccessor;
import dev.galvimex.bettercubicchunks.net.CubeDataPayload;
import dev.galvimex.bettercubicchunks.net.CubeUnloadPayload;
import dev.galvimex.bettercubicchunks.platform.Services;
import dev.galvimex.bettercubicchunks.server.tracking.CubeTrackingView;

import io.netty.channel.Channel;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongArrays;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jetbrains.annotations.Nullable;

/**
 * Tracks which cubes a player wants and streams finished cubes to them once their column has been
 * sent, nearest first.
 */
public final class PlayerCubeSender {

    /**
     * Not final because updatePlayer swaps the instance.
     */
    private ServerPlayer player;
    private final ResourceKey<Level> dimension;
    private int requestedVerticalDistance;

    private List<CubeTrackingView> views = List.of();

    /** Cubes this player should currently have. */
    private final LongOpenHashSet wanted = new LongOpenHashSet();

    /** Cubes sent to the client. */
    private final LongOpenHashSet sent = new LongOpenHashSet();

    /** Cubes that were sent before being rebuilt; they still need an unload if they become unwanted. */
    private final LongOpenHashSet stale = new LongOpenHashSet();

    /** Lower bound of the per-tick send budget while a burst is active. */
    private static final int BURST_CUBES_PER_TICK = 2048;

    /** Raised by {@link #burst()}; lowered once nothing is pending any more. */
    private boolean burst;

    /** Columns whose chunk has been sent to this player; cubes are held back until their column is there. */
    private final LongOpenHashSet sentColumns = new LongOpenHashSet();

    /** Wanted cubes not yet sent. */
    private final LongOpenHashSet pendingSend = new LongOpenHashSet();

    /** Members of {@link #pendingSend} whose column is sent and whose cube is full. */
    private final LongOpenHashSet ready = new LongOpenHashSet();

    /** Members of {@link #pendingSend} not yet checked for readiness. */
    private final LongArrayList unchecked = new LongArrayList();

    /** Sent cubes whose light changed, awaiting a light update. */
    private final LongOpenHashSet lightDirty = new LongOpenHashSet();

    public PlayerCubeSender(ServerPlayer player, ResourceKey<Level> dimension) {
        this.player = player;
        this.dimension = dimension;
        // The initial value comes straight from config without the 2..64 clamp.
        this.requestedVerticalDistance = BccConfig.get().verticalViewDistance();
    }

    /**
     * Switches to a new {@link ServerPlayer} instance and resets all send state for it.
     */
    public void updatePlayer(ServerPlayer player) {
        // Identity comparison: the same instance keeps all send state.
        if (this.player != player) {
            this.player = player;
            sent.clear();
            stale.clear();
            sentColumns.clear();
            pendingSend.clear();
            ready.clear();
            unchecked.clear();
            lightDirty.clear();
            // The next view update rebuilds the wanted set.
            wanted.clear();
            // With views empty, the equality check in setViews cannot skip the next update. That
            // update diffs against nothing and marks every key wanted again.
            views = List.of();
        }
    }

    /** The vertical distance the player asked for, clamped to 2..64. */
    public void setRequestedVerticalDistance(int distance) {
        // For example 1 becomes 2 and 100 becomes 64.
        this.requestedVerticalDistance = Math.max(BccConfig.MIN_VERTICAL_DISTANCE, Math.min(BccConfig.MAX_VERTICAL_DISTANCE, distance));
    }

    /** The requested vertical distance, capped by the level's vertical load distance. */
    public int effectiveVerticalDistance(CubicServerLevel cubic) {
        return Math.min(requestedVerticalDistance, cubic.verticalLoadDistance());
    }

    /** Applies a new set of views, marking cubes wanted or unwanted accordingly. */
    public void setViews(List<CubeTrackingView> newViews) {
        if (newViews.equals(views)) return;

        // With at most one view on each side the views can be diffed directly.
        if (views.size() <= 1 && newViews.size() <= 1) {
            CubeTrackingView old = views.isEmpty() ? CubeTrackingView.EMPTY : views.get(0);
            CubeTrackingView now = newViews.isEmpty() ? CubeTrackingView.EMPTY : newViews.get(0);
            CubeTrackingView.difference(old, now, this::onWanted, this::onUnwanted);
        } else {
            // Otherwise compare the full set of keys covered by the new views.
            LongOpenHashSet next = new LongOpenHashSet();
            for (CubeTrackingView view : newViews) view.forEach(next::add);

            // Removals are collected first because onUnwanted removes from wanted, which is being
            // iterated.
            LongIterator it = wanted.iterator();
            LongArrayList gone = new LongArrayList();
            while (it.hasNext()) {
                long key = it.nextLong();
                if (!next.contains(key)) gone.add(key);
            }
            for (long key : gone) onUnwanted(key);
            it = next.iterator();
            while (it.hasNext()) {
                long key = it.nextLong();
                if (!wanted.contains(key)) onWanted(key);
            }
        }
        // Stored as an immutable copy, so later changes to the caller's list are not seen.
        this.views = List.copyOf(newViews);
    }

    private void onWanted(long key) {
        wanted.add(key);
        // A key enters unchecked only when it newly becomes pending, so this path adds no
        // duplicates.
        if (pendingSend.add(key)) unchecked.add(key);
    }

    private void onUnwanted(long key) {
        wanted.remove(key);
        pendingSend.remove(key);
        ready.remove(key);
        boolean hadSent = sent.remove(key);
        boolean hadStale = stale.remove(key);
        // An unload goes out only if the client holds a current or stale copy.
        if (hadSent || hadStale) {
            sendUnload(key);
        }
    }

    /**
     * A cube is being rebuilt: drop it from the send queues and mark a sent copy as stale.
     */
    public void onCubeRebuilding(long key) {
        pendingSend.remove(key);
        ready.remove(key);
        lightDirty.remove(key);
        // The client still holds the old copy. Stale keeps that known so an unload still follows
        // if the cube becomes unwanted.
        if (sent.remove(key)) stale.add(key);
    }

    /** The currently tracked views. */
    public List<CubeTrackingView> views() {
        return views;
    }

    /**
     * Sends pending light updates, then sends the nearest ready cubes within this tick's budget,
     * stopping while the connection's channel is not writable.
     */
    public void tick(CubicServerLevel cubic) {
        if (!lightDirty.isEmpty()) sendLightUpdates(cubic);
        if (!unchecked.isEmpty()) {
            // An entry may have left pendingSend since it was queued, so membership is checked
            // again.
            for (int i = 0; i < unchecked.size(); i++) {
                long key = unchecked.getLong(i);
                if (pendingSend.contains(key) && canSend(cubic, key)) ready.add(key);
            }
            // Entries that were not ready are dropped here. They return through onCubeFull or
            // requeueColumn.
            unchecked.clear();
        }
        if (ready.isEmpty()) {
            // A burst ends only when nothing is ready and nothing is pending.
            if (burst && pendingSend.isEmpty()) burst = false;
            return;
        }

        int budget = BccConfig.get().cubesSentPerTick();
        // With a configured 64 the budget becomes 2048; a configured 4096 stays 4096.
        if (burst) budget = Math.max(budget, BURST_CUBES_PER_TICK);
        Channel channel = channel();
        // ready can be out of date, so each candidate is validated again before sending.
        for (long key : nearestReady(budget)) {
            if (!pendingSend.contains(key)) {
                ready.remove(key);
                continue;
            }
            LevelChunk chunk = sentColumns.contains(ChunkPos.asLong(CubePos.x(key), CubePos.z(key)))
                    ? cubic.liveColumnFor(key) : null;
            CubicColumnState state = chunk == null ? null : ((ICubicColumn) chunk).bcc$state();
            int index = state == null ? -1 : state.indexOfSectionY(CubePos.y(key));
            // A column that is not sent or gone, or a cube that is not full, leaves ready but
            // stays pending.
            if (state == null || state.status(index) != CubeStatus.FULL) {
                ready.remove(key);
                continue;
            }
            // Breaking leaves this key ready and pending, so it is retried next tick.
            if (channel != null && !channel.isWritable()) {
                break;
            }
            CubeDataPayload payload = CubeDataPayload.of(
                    chunk,
                    index,
                    cubic.lightEngine(),
                    cubic.absentNeighbours(key));
            Services.NETWORK.sendToPlayer(player, payload);
            // A fresh copy replaces any stale one on the client.
            sent.add(key);
            stale.remove(key);
            pendingSend.remove(key);
            ready.remove(key);
            CubicStats.CUBES_SENT.incrementAndGet();
        }
    }

    private boolean canSend(CubicServerLevel cubic, long key) {
        if (!sentColumns.contains(ChunkPos.asLong(
                CubePos.x(key),
                CubePos.z(key)))) {
            return false;
        }
        LevelChunk chunk = cubic.liveColumnFor(key);
        CubicColumnState state = chunk == null ? null : ((ICubicColumn) chunk).bcc$state();
        return state != null
                && state.status(state.indexOfSectionY(CubePos.y(key))) == CubeStatus.FULL;
    }

    private long[] nearestReady(int count) {
        long[] keys = ready.toLongArray();
        // Zero or one key needs no sorting.
        if (keys.length <= 1) return keys;
        // Sort by packed distance in the high bits, with the key index in the low bits.
        long[] order = new long[keys.length];
        for (int i = 0; i < keys.length; i++) {
            // distance is never negative: shell is capped at 0x7fff, so shell<<16 fits in an int.
            // This leaves the low 32 bits free for the index, and ties fall back to index order.
            // For example, distance 0x20005 and index 7 give 0x0002000500000007.
            order[i] = ((long) distance(keys[i]) << 32) | i;
        }
        Arrays.sort(order);
        long[] nearest = new long[Math.min(count, keys.length)];
        for (int i = 0; i < nearest.length; i++) {
            // Casting to int recovers the index from the low 32 bits.
            nearest[i] = keys[(int) order[i]];
        }
        return nearest;
    }

    /** The netty channel of a remote connection, or null for a memory connection or none. */
    @Nullable
    private Channel channel() {
        if (player.connection == null) return null;
        Connection connection = ((ServerCommonPacketListenerAccessor) player.connection).bcc$getConnection();
        // A memory connection has no channel, so sending there is never throttled by writability.
        if (connection != null && !connection.isMemoryConnection()) {
            return ((ConnectionAccessor) connection).bcc$getChannel();
        }
        return null;
    }

    /**
     * Packed priority over all views: the view's shell distance in the high bits, the squared
     * distance to the view centre (vertical steps doubled) in the low bits. Lower means sent sooner.
     */
    private int distance(long key) {
        int x = CubePos.x(key);
        int y = CubePos.y(key);
        int z = CubePos.z(key);
        // With no views every key scores Integer.MAX_VALUE and the sort keeps index order.
        int best = Integer.MAX_VALUE;
        for (CubeTrackingView view : views) {
            long dx = x - view.centerX();
            long dz = z - view.centerZ();
            // Vertical steps count double. dx 1, dz 2 and one step give 1 + 4 + 4 = 9.
            long wy = (long) view.verticalSteps(y) * 2;
            // The caps keep shell from turning the value negative and keep within from spilling
            // into the shell bits. Shell 3 and within 10 give 0x3000A.
            int shell = Math.min(view.distance(x, y, z), 0x7fff);
            int within = (int) Math.min(dx * dx + wy * wy + dz * dz, 0xffffL);
            best = Math.min(best, (shell << 16) | within);
        }
        return best;
    }

    /** A cube finished loading: queue it if it is wanted and not yet sent. */
    public void onCubeFull(long key) {
        // This bypasses unchecked and goes straight to ready when the column is already sent.
        if (wanted.contains(key) && !sent.contains(key)) {
            pendingSend.add(key);
            if (sentColumns.contains(ChunkPos.asLong(CubePos.x(key), CubePos.z(key)))) {
                ready.add(key);
            }
        }
    }

    /**
     * Light changed in the given sections: mark the ones already sent for a light update.
     */
    public void onLightChanged(LongSet sections) {
        // Only cubes already sent can need a light update.
        if (sent.isEmpty()) return;
        for (LongIterator it = sections.iterator();
             it.hasNext();) {
            long key = it.nextLong();
            if (sent.contains(key)) lightDirty.add(key);
        }
    }

    /**
     * A sent cube has to be sent again: queue it if it is still wanted.
     */
    public void onCubeRewritten(long key) {
        // Unsent cubes are a no-op and are not counted as resent.
        if (!sent.remove(key)) return;
        // The client still holds the old copy until the resend arrives.
        stale.add(key);
        lightDirty.remove(key);
        // pendingSend.add returning false keeps duplicates out of unchecked.
        if (wanted.contains(key) && pendingSend.add(key)) {
            unchecked.add(key);
        }
        CubicStats.CUBES_RESENT.incrementAndGet();
    }

    private void sendLightUpdates(CubicServerLevel cubic) {
        LevelLightEngine engine = cubic.lightEngine();
        int minLightSection = engine.getMinLightSection();
        Long2ObjectOpenHashMap<BitSet> byColumn = new Long2ObjectOpenHashMap<>();
        int budget = BccConfig.get().cubesSentPerTick();
        // Over budget, handle the cubes nearest the player first.
        boolean ownDimension = player.level().dimension().equals(dimension);
        long[] order = lightDirty.toLongArray();
        // Sorting happens only when over budget. The order is by Chebyshev distance in cubes: with
        // the player in cube (0,0,0), cube (3,-5,1) scores 5.
        if (order.length > budget) {
            int px = CubePos.blockToCube(player.getBlockX());
            int py = CubePos.blockToCube(player.getBlockY());
            int pz = CubePos.blockToCube(player.getBlockZ());
            LongArrays.quickSort(order, (a, b) -> Integer.compare(
                    Math.max(Math.abs(CubePos.x(a) - px), Math.max(
                            Math.abs(CubePos.y(a) - py), Math.abs(CubePos.z(a) - pz))),
                    Math.max(Math.abs(CubePos.x(b) - px), Math.max(
                            Math.abs(CubePos.y(b) - py), Math.abs(CubePos.z(b) - pz)))));
        }
        for (long key : order) {
            // Keys past the budget stay in lightDirty for the next tick.
            if (budget <= 0) break;
            // Removed even when skipped below, so unsent cubes do not linger.
            lightDirty.remove(key);
            if (!sent.contains(key)) continue;
            if (!ownDimension) {
                // The player is in another dimension: resend the whole cube later instead.
                onCubeRewritten(key);
                budget--;
                continue;
            }
            byColumn.computeIfAbsent(ChunkPos.asLong(CubePos.x(key), CubePos.z(key)), column -> new BitSet())
                    .set(CubePos.y(key) - minLightSection);
            budget--;
        }
        for (Long2ObjectMap.Entry<BitSet> entry : byColumn.long2ObjectEntrySet()) {
            BitSet sections = entry.getValue();
            // One packet per column covers all of its dirty sections.
            player.connection.send(new ClientboundLightUpdatePacket(
                    new ChunkPos(entry.getLongKey()), engine, sections, sections));
            CubicStats.LIGHT_UPDATES_SENT.addAndGet(sections.cardinality());
        }
    }

    /**
     * A cube was unloaded: drop it from the queues and tell the client if it had it.
     */
    public void onCubeUnloaded(long key) {
        pendingSend.remove(key);
        ready.remove(key);
        lightDirty.remove(key);
        boolean hadSent = sent.remove(key);
        boolean hadStale = stale.remove(key);
        if (hadSent || hadStale) {
            sendUnload(key);
        }
    }

    /**
     * A column chunk was sent to the client; its cubes become eligible for sending.
     */
    public void onColumnSent(ChunkPos pos) {
        sentColumns.add(pos.toLong());
        // Cubes of this column in every view are rechecked on the next tick.
        requeueColumn(pos.x, pos.z, true);
    }

    /**
     * A column chunk was removed from the client; its sent cubes are queued again and none of its
     * cubes stay ready.
     */
    public void onColumnDropped(ChunkPos pos) {
        sentColumns.remove(pos.toLong());
        requeueColumn(pos.x, pos.z, false);
    }

    /**
     * Sent cubes of the column lose their sent status and become pending again without an unload,
     * and stale marks are dropped. On arrival, pending cubes are queued for a recheck; on removal,
     * nothing stays ready.
     */
    private void requeueColumn(int x, int z, boolean onClient) {
        for (CubeTrackingView view : views) {
            view.forEachInColumn(x, z, key -> {
        stale.remove(key);
        if (sent.remove(key)) {
            lightDirty.remove(key);
            pendingSend.add(key);
        }
        // Without the column on the client nothing is ready; with it, pending cubes get rechecked.
        if (!onClient) ready.remove(key);
        else if (pendingSend.contains(key)) unchecked.add(key);
            });
        }
    }

    private void sendUnload(long key) {
        Services.NETWORK.sendToPlayer(player, new CubeUnloadPayload(dimension, key));
    }

    public int sentCount() {
        return sent.size();
    }

    public int pendingSendCount() {
        return pendingSend.size();
    }

    /**
     * Pending cubes whose column is sent and whose cube is full, i.e. that could be sent now.
     */
    public int unsentFinishedCount(CubicServerLevel cubic) {
        // Walks every pending cube, so the cost grows with the pending count.
        int count = 0;
        for (LongIterator it = pendingSend.iterator(); it.hasNext();) {
            if (canSend(cubic, it.nextLong())) count++;
        }
        return count;
    }

    /** Raises the per-tick send budget until nothing is pending. */
    public void burst() {
        this.burst = true;
    }

    /** Summary of a cube's send state, for debugging. */
    public String describe(long key) {
        return "wanted=" + wanted.contains(key)
                + " sent=" + sent.contains(key)
                + " stale=" + stale.contains(key)
                + " pending=" + pendingSend.contains(key)
                + " ready=" + ready.contains(key)
                + " columnSent=" + sentColumns.contains(ChunkPos.asLong(
                        CubePos.x(key), CubePos.z(key)));
    }
}
