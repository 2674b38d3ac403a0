package dev.galvimex.bettercubicchunks.compat.dh;

import com.seibel.distanthorizons.core.api.internal.SharedApi;
import com.seibel.distanthorizons.core.world.AbstractDhWorld;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.core.CubicDimensions;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side band tracking: exactly one active band per client level — the
 * band of the local player, or of the reported camera altitude as fallback.
 */
public final class DhClientBands {

    /**
     * Each client level has exactly one band. Weak keys drop the entries of levels that are no
     * longer referenced.
     */
    private static final Map<ClientLevel, Integer> BAND = new WeakHashMap<>();

    private DhClientBands() {
    }

    /** Reported camera altitudes per level. */
    private static final Map<ClientLevel, Double> CAMERA_Y = new WeakHashMap<>();

    /** Records the current camera altitude of a level. */
    public static void setCameraY(ClientLevel level, double y) {
        synchronized (CAMERA_Y) {
            CAMERA_Y.put(level, y);
        }
    }

    /** Decisive altitude — the local player in this level primarily, the reported camera as fallback. */
    private static int viewerY(ClientLevel level) {
        Minecraft minecraft = Minecraft.getInstance();
        // The player's own altitude only counts when the player is in this very level.
        if (minecraft.player != null && minecraft.level == level) {
            return Mth.floor(minecraft.player.getY());
        }
        Double camera;
        synchronized (CAMERA_Y) {
            camera = CAMERA_Y.get(level);
        }
        if (camera != null) return Mth.floor(camera);
        // The last fallback uses the player's altitude even if the player is in another level, and
        // Y 0 when there is no player.
        return minecraft.player != null ? Mth.floor(minecraft.player.getY()) : 0;
    }

    /** Current client band; lazily from the viewer altitude. */
    public static int currentBand(ClientLevel level) {
        synchronized (BAND) {
            Integer band = BAND.get(level);
            // The first band comes straight from the viewer altitude, without hysteresis.
            if (band == null) {
                band = DhBands.bandOf(level, viewerY(level));
                BAND.put(level, band);
            }
            return band;
        }
    }

    @Nullable
    public static ILevelWrapper currentWrapper(ClientLevel level) {
        return DhBandRegistry.wrapper(level, currentBand(level));
    }

    /** All wrappers this client level currently has (at most one). */
    public static List<ILevelWrapper> activeWrappers(Level level) {
        // Non-client levels have no client band, so the list is empty.
        if (!(level instanceof ClientLevel clientLevel)) return List.of();
        ILevelWrapper current = currentWrapper(clientLevel);
        return current == null ? List.of() : List.of(current);
    }

    /** Checks the viewer altitude of a cubic client level for band changes and switches. */
    public static void tick(ClientLevel level) {
        if (!CubicDimensions.isCubic(level)) return;
        if (DhHooks.bridge() == null) return; // no bridge => no band tracking

        int previous = currentBand(level);
        int next = DhBands.bandWithHysteresis(level, previous, viewerY(level));
        if (next != previous) {
            switchBand(level, previous, next);
        }
    }

    private static void switchBand(ClientLevel level, int previous, int next) {
        ILevelWrapper old = DhBandRegistry.wrapper(level, previous);

        synchronized (BAND) {
            // The band is stored before the DH world check, so a missing DH world does not make
            // the switch repeat on later ticks.
            BAND.put(level, next);
        }

        // Unload the old band's DH level right away.
        AbstractDhWorld clientWorld = SharedApi.getAbstractDhWorld();
        // Only the old band's level is unloaded here. The new band's wrapper is neither created
        // nor loaded by this method.
        if (clientWorld != null && old != null) {
            clientWorld.unloadLevel(old);
        }

        BetterCubicChunks.LOGGER.info("Distant Horizons band {} -> {} for {} (Y {}..{})",
                previous, next,
                level.dimension().location(),
                DhBands.minY(level, next), DhBands.maxYExclusive(level, next));
    }

}
