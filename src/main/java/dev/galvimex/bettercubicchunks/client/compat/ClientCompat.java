package dev.galvimex.bettercubicchunks.client.compat;

import dev.galvimex.bettercubicchunks.client.ClientCubeGate;
import dev.galvimex.bettercubicchunks.client.ClientGroundSlab;
import dev.galvimex.bettercubicchunks.compat.dh.DhClientBands;
import dev.galvimex.bettercubicchunks.compat.dh.DhHooks;
import dev.galvimex.bettercubicchunks.compat.dh.DhPresence;
import dev.galvimex.bettercubicchunks.compat.dh.DhRendering;
import dev.galvimex.bettercubicchunks.compat.dh.cubic.DhCubicClient;
import dev.galvimex.bettercubicchunks.config.BccConfig;
import dev.galvimex.bettercubicchunks.platform.Services;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Client-side entry point for the Sodium and Distant Horizons compat hooks.
 *
 * <p>Each call is gated on a {@code static final boolean} computed once from
 * whether the mod is loaded and whether its compat is enabled in the config.</p>
 */
public final class ClientCompat {

    /** Sodium is loaded and its compat is enabled in the config. */
    public static final boolean SODIUM =
            Services.PLATFORM.isModLoaded("sodium") && BccConfig.get().compat().sodium();

    /** Distant Horizons is loaded and its compat is enabled in the config. */
    public static final boolean DISTANT_HORIZONS =
            Services.PLATFORM.isModLoaded("distanthorizons") && BccConfig.get().compat().distantHorizons();

    private ClientCompat() {}

    /** Camera setup, with the camera's Y position. */
    public static void onCameraSetup(ClientLevel level, double cameraY) {
        // Band tracking needs the camera Y only when cubic LODs are off. With cubic LODs on, the
        // camera Y is not passed on here.
        if (DISTANT_HORIZONS && !DhHooks.cubicLods()) DhClientBands.setCameraY(level, cameraY);
    }

    /** A column has been installed on the client. */
    public static void onColumnInstalled(ClientLevel level, int chunkX, int chunkZ) {
        // Column installs reach Sodium for any level, while the cube events below are filtered by
        // the level the client shows.
        if (SODIUM) SodiumHooks.onColumnInstalled(level, chunkX, chunkZ);
    }

    /** A cube has just been installed. */
    public static void onCubeInstalled(ClientLevel level, int cubeX, int cubeY, int cubeZ) {
        if (DISTANT_HORIZONS) DhHooks.onCubeChanged(level, cubeX, cubeY, cubeZ);
    }

    /**
     * A cube can now be rendered; forwarded to Sodium only for the level the
     * client is currently showing.
     */
    public static void onCubeRenderable(ClientLevel level, int cubeX, int cubeY, int cubeZ) {
        // Cubes of a level other than the one Minecraft is showing are dropped, so Sodium only
        // receives sections of the level it renders.
        if (SODIUM && Minecraft.getInstance().level == level) SodiumHooks.onCubeInstalled(level, cubeX, cubeY, cubeZ);
    }

    /** A cube has been unloaded. */
    public static void onCubeRemoved(ClientLevel level, int cubeX, int cubeY, int cubeZ) {
        if (SODIUM && Minecraft.getInstance().level == level) SodiumHooks.onCubeRemoved(level, cubeX, cubeY, cubeZ);
    }

    /** End of each client level tick. */
    public static void onClientTick(ClientLevel level) {
        // Recomputed every tick, so it turns false on the first tick after DH hooks go inactive or
        // DH rendering is switched off.
        DhPresence.localLodsDrawn = DISTANT_HORIZONS && DhHooks.active() && DhRendering.enabled();
        // These two run every tick whatever the compat flags are.
        ClientGroundSlab.tick(level);
        ClientCubeGate.tick(level);
        if (DISTANT_HORIZONS) {
            // Exactly one of the two DH paths ticks, chosen again on every tick by cubicLods.
            if (!DhHooks.cubicLods()) DhClientBands.tick(level);
            else DhCubicClient.tick(level);
            // With an integrated server the client's own dirty set is dropped instead of ticked.
            if (!Minecraft.getInstance().hasSingleplayerServer()) DhHooks.tick(level);
            else DhHooks.discardClientDirty();
        }
        // The debug tally runs last, after every other per-tick update.
        ClientDebug.tick(level);
    }
}
