package dev.galvimex.bettercubicchunks.compat.dh;

import com.seibel.distanthorizons.core.api.internal.SharedApi;
import com.seibel.distanthorizons.core.level.AbstractDhServerLevel;
import com.seibel.distanthorizons.core.level.IDhLevel;
import com.seibel.distanthorizons.core.multiplayer.server.ServerPlayerState;
import com.seibel.distanthorizons.core.world.IDhServerWorld;
import com.seibel.distanthorizons.core.wrapperInterfaces.misc.IServerPlayerWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IServerLevelWrapper;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.core.CubicDimensions;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Per-player band assignment for the server. Static registry keyed weakly by
 * the player instance, one band per dimension.
 *
 * <p>On band switch ({@link #tick}) the new and old DH server level are
 * notified via {@code addPlayer}/{@code removePlayer}. Hysteresis
 * ({@link DhBands#bandWithHysteresis}) prevents band flapping on the border.
 *
 * <p>Nothing is done while no DH server world or bridge is available.
 */
public final class DhBandTracker {

    /**
     * Weak keys let a player's entries go away once the player object is collected. Every access
     * synchronizes on this map.
     */
    private static final Map<ServerPlayer, Map<ResourceKey<Level>, Integer>> BANDS = new WeakHashMap<>();

    private DhBandTracker() {
    }

    /** Current band of the player in this level; lazily initialized from its altitude. */
    public static int bandFor(ServerPlayer player, ServerLevel level) {
        synchronized (BANDS) {
            Map<ResourceKey<Level>, Integer> byDimension = BANDS.computeIfAbsent(player, p -> new HashMap<>());
            Integer band = byDimension.get(level.dimension());
            // The first band of a player in a dimension comes straight from its altitude, without
            // hysteresis.
            if (band == null) {
                band = DhBands.bandOf(level, Mth.floor(player.getY()));
                byDimension.put(level.dimension(), band);
            }
            return band;
        }
    }

    /**
     * Unlike bandFor, this never creates an entry. It returns null when no band is recorded for
     * the player in this dimension.
     */
    @Nullable
    private static Integer recordedBand(ServerPlayer player, ServerLevel level) {
        synchronized (BANDS) {
            Map<ResourceKey<Level>, Integer> byDimension = BANDS.get(player);
            return byDimension == null ? null : byDimension.get(level.dimension());
        }
    }

    private static void record(ServerPlayer player, ServerLevel level, int band) {
        synchronized (BANDS) {
            BANDS.computeIfAbsent(player, p -> new HashMap<>()).put(level.dimension(), band);
        }
    }

    /**
     * The DH server level wrapper for the player in this level, <code>null</code> while
     * nothing can be identified. Non-cubic levels use the plain wrapper.
     */
    @Nullable
    public static IServerLevelWrapper wrapperFor(ServerPlayer player, ServerLevel level) {
        // Non-cubic levels have no bands, so nothing is recorded for them here.
        if (!CubicDimensions.isCubic(level)) {
            ILevelWrapper plain = DhBandRegistry.plainWrapper(level);
            return plain instanceof IServerLevelWrapper server ? server : null;
        }
        ILevelWrapper wrapper = DhBandRegistry.wrapper(level, bandFor(player, level));
        return wrapper instanceof IServerLevelWrapper server ? server : null;
    }

    /** Checks all players of a cubic level for band changes and switches them. */
    public static void tick(ServerLevel level) {
        if (!CubicDimensions.isCubic(level)) return;
        if (DhHooks.bridge() == null) return; // no bridge => no band tracking

        for (ServerPlayer player : level.players()) {
            int previous = bandFor(player, level);
            int next = DhBands.bandWithHysteresis(level, previous, Mth.floor(player.getY()));
            if (next != previous) {
                switchBand(player, level, previous, next);
            }
        }
    }

    private static void switchBand(ServerPlayer player, ServerLevel level, int previous, int next) {
        // The band is recorded before the DH checks. The switch therefore counts as done even
        // without a DH server world, and later ticks do not retry it.
        record(player, level, next);

        IDhServerWorld serverWorld = SharedApi.tryGetDhServerWorld();
        DhHooks.Bridge bridge = DhHooks.bridge();
        if (serverWorld == null || bridge == null) return;

        // The old wrapper is null while no plain wrapper exists, and the removal step is then
        // skipped.
        ILevelWrapper oldWrapper = DhBandRegistry.wrapper(level, previous);
        ILevelWrapper newWrapper = DhBandRegistry.wrapper(level, next);
        if (newWrapper == null) return;

        IServerPlayerWrapper playerWrapper = bridge.playerWrapper(player);

        // addPlayer first, then removePlayer.
        IDhLevel newLevel = serverWorld.getOrLoadLevel(newWrapper);
        // Between these two steps the player is registered in both DH levels rather than in
        // neither.
        if (newLevel instanceof AbstractDhServerLevel serverLevel) {
            serverLevel.addPlayer(playerWrapper);
        }

        if (oldWrapper != null) {
            // This uses getLevel, not getOrLoadLevel, so an old band level that is not loaded is
            // not loaded just to remove the player.
            IDhLevel oldLevel = serverWorld.getLevel(oldWrapper);
            if (oldLevel instanceof AbstractDhServerLevel serverLevel) {
                serverLevel.removePlayer(playerWrapper);
            }
        }

        BetterCubicChunks.LOGGER.debug("{} moved from DH band {} to {} of {}",
                player.getScoreboardName(), previous, next, level.dimension().location());
    }

    /**
     * Dimension change: register the player at the DH level of its band in the
     * destination and remove it from the DH level of its recorded band in the origin.
     */
    public static void onPlayerChangedLevel(ServerPlayer player, ServerLevel origin, ServerLevel destination) {
        IDhServerWorld serverWorld = SharedApi.tryGetDhServerWorld();
        DhHooks.Bridge bridge = DhHooks.bridge();
        if (serverWorld == null || bridge == null) return;

        IServerPlayerWrapper playerWrapper = bridge.playerWrapper(player);

        // The origin band comes from the last recorded band of the origin level (band 0 if none).
        Integer originRecorded = recordedBand(player, origin);
        // The recorded band is used rather than the current altitude, because that band's DH level
        // is the one the player was added to.
        ILevelWrapper originWrapper = DhBandRegistry.wrapper(origin, originRecorded == null ? 0 : originRecorded);
        // Forget the destination band recorded on an earlier visit.
        synchronized (BANDS) {
            Map<ResourceKey<Level>, Integer> byDimension = BANDS.get(player);
            // Without this, bandFor would reuse the band from the player's last stay here. The
            // player would then join that DH level instead of the one for its arrival altitude.
            if (byDimension != null) byDimension.remove(destination.dimension());
        }
        ILevelWrapper destinationWrapper = wrapperFor(player, destination);
        if (destinationWrapper != null) {
            IDhLevel destinationLevel = serverWorld.getOrLoadLevel(destinationWrapper);
            if (destinationLevel instanceof AbstractDhServerLevel serverLevel) {
                serverLevel.addPlayer(playerWrapper);
            }
        }

        // As in switchBand, the player is added to the destination before being removed from the
        // origin.
        if (originWrapper != null) {
            IDhLevel originLevel = serverWorld.getLevel(originWrapper);
            if (originLevel instanceof AbstractDhServerLevel serverLevel) {
                serverLevel.removePlayer(playerWrapper);
            }
        }
    }

    /**
     * A band level has just been loaded: register its network handlers for
     * all already connected players.
     */
    public static void onBandLevelLoaded(ILevelWrapper wrapper) {
        // Only band levels are handled here; plain DH levels are left alone.
        if (!(wrapper instanceof IBccDhBandLevel)) return;
        if (!(wrapper.getDhLevel() instanceof AbstractDhServerLevel level)) return;
        IDhServerWorld serverWorld = SharedApi.tryGetDhServerWorld();
        if (serverWorld == null) return;
        for (ServerPlayerState state : serverWorld.getServerPlayerStateManager().getConnectedPlayers()) {
            level.registerNetworkHandlers(state);
        }
    }

    /** Drops all player-band entries for this level's dimension. */
    public static void onLevelClosed(ServerLevel level) {
        synchronized (BANDS) {
            for (Map<ResourceKey<Level>, Integer> byDimension : BANDS.values()) {
                // Player maps stay even when emptied. Only this dimension's band goes, so the next
                // bandFor recomputes it from altitude.
                byDimension.remove(level.dimension());
            }
        }
    }
}
