package dev.galvimex.bettercubicchunks.fabric.compat.portals;

import dev.galvimex.bettercubicchunks.compat.portals.PortalCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

import qouteall.imm_ptl.core.chunk_loading.ChunkLoader;

/**
 * Records the loader rings Immersive Portals derives for each player as
 * {@link PortalCompat.Loader}s, together with the height each ring was placed at when known.
 *
 * <p>Only touches server-side classes.
 */
public final class ImmPtlLoaderCapture {
    /**
     * Weak keys let a player's lists go once nothing else holds the player object.
     */
    private static final Map<ServerPlayer, List<PortalCompat.Loader>> LOADERS =
        Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Lists still being filled in a pass; they move to LOADERS only in end, so readers never see a
     * half-built list.
     */
    private static final Map<ServerPlayer, List<PortalCompat.Loader>> BUILDING =
        Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Filled by recordHeight and drained by add; heights whose loader never reaches add stay until
     * end clears the map past 256 entries.
     */
    private static final Map<ChunkLoader, Integer> HEIGHTS = new ConcurrentHashMap<>();

    private ImmPtlLoaderCapture() {
    }

    public static List<PortalCompat.Loader> loadersFor(ServerPlayer player) {
        List<PortalCompat.Loader> loaders = LOADERS.get(player);
        // Never null: a player with no finished pass gets an empty immutable list.
        return loaders == null ? List.of() : loaders;
    }

    // Starts a fresh list for the player's current loader pass.
    public static void begin(ServerPlayer player) {
        BUILDING.put(player, new ArrayList<>(4));
    }

    // Stashes the height a ring was placed at, keyed on the loader itself.
    public static void recordHeight(ChunkLoader loader, double y) {
        HEIGHTS.put(loader, Mth.floor(y));
    }

    // Rings without a recorded height get height 0 and are flagged as having none.
    public static void add(ServerPlayer player, ChunkLoader loader) {
        List<PortalCompat.Loader> building = BUILDING.get(player);
        // Calls outside a begin/end pass record nothing.
        if (building == null) {
            return;
        }

        // Removed rather than read, so each recorded height goes to at most one ring.
        Integer height = HEIGHTS.remove(loader);
        building.add(new PortalCompat.Loader(loader.dimension(), loader.x(), loader.z(), loader.radius(),
            height == null ? 0 : height, height != null));
    }

    public static void end(ServerPlayer player) {
        List<PortalCompat.Loader> building = BUILDING.remove(player);
        if (building != null) {
            // Published as an unmodifiable copy, so later passes never change a list already
            // handed out.
            LOADERS.put(player, List.copyOf(building));
        }
        if (HEIGHTS.size() > 256) {
            HEIGHTS.clear(); // Bounds the stash if recorded heights are never consumed.
        }
    }
}
