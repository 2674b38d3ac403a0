/*
 * Keeps, for one level at a time, a slab of cube Y levels around the ground near the camera. tick
 * must be called each client tick with the current level: it resets the slab when the level
 * changes and recomputes it every fifth tick from ClientRealTerrain's ground range and GroundSlab.
 * min and max hold the result, and max below min means no slab. That is the state after a reset,
 * in a level that is not cubic, while DhPresence.localLodsDrawn is set, or when there is no camera
 * or ground range.
 */
package dev.galvimex.bettercubicchunks.client;

import dev.galvimex.bettercubicchunks.config.BccConfig;
import dev.galvimex.bettercubicchunks.core.CubePos;
import dev.galvimex.bettercubicchunks.core.CubicDimensions;
import dev.galvimex.bettercubicchunks.core.GroundSlab;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * The client's own range of cube Y levels around the ground near the camera,
 * recomputed every few ticks from the column ground ranges and the camera's height.
 */
public final class ClientGroundSlab {
    private static final int INTERVAL_TICKS = 5;

    @Nullable
    private static ClientLevel level;
    private static int ticks;
    private static int min;
    private static int max = -1;

    private ClientGroundSlab() {
    }

    public static void tick(ClientLevel current) {
        if (current != level) {
            level = current;
            ticks = 0;
            min = 0;
            max = -1;
        }
        // ticks++ % 5 is 0 on ticks 0, 5, 10 and so on, so the first tick after a level change
        // recomputes at once.
        if (ticks++ % INTERVAL_TICKS != 0) {
            return;
        }
        int[] slab = compute(current);
        min = slab == null ? 0 : slab[0];
        max = slab == null ? -1 : slab[1];
    }

    private static int @Nullable [] compute(ClientLevel level) {
        if (!CubicDimensions.isCubic(level) || dev.galvimex.bettercubicchunks.compat.dh.DhPresence.localLodsDrawn) {
            return null;
        }
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        Entity camera = minecraft.getCameraEntity() != null ? minecraft.getCameraEntity() : minecraft.player;
        if (camera == null) {
            return null;
        }
        int viewDistance = minecraft.options.getEffectiveRenderDistance();
        int[] ground = ClientRealTerrain.groundRange(level,
                CubePos.blockToCube(camera.getBlockX()),
                CubePos.blockToCube(camera.getBlockZ()), viewDistance);
        return ground == null ? null : GroundSlab.of(
                CubePos.blockToCube(camera.getBlockY()),
                verticalDistance(), viewDistance, ground[0], ground[1]);
    }

    /** The vertical distance in effect: the config, capped by what the server allows. */
    public static int verticalDistance() {
        int vertical = BccConfig.get().verticalViewDistance();
        // A negative server limit means none was announced, and the config value is then used as
        // it is.
        if (ClientCubicState.serverMaxVerticalDistance >= 0) {
            vertical = Math.min(vertical, ClientCubicState.serverMaxVerticalDistance);
        }
        return vertical;
    }

    /** True when a non-empty slab was computed for this level. */
    public static boolean has(@Nullable Object of) {
        // Compares by identity with the stored level, so a slab computed for another level never
        // counts.
        return of != null && of == level && min <= max;
    }

    public static int min() {
        return min;
    }

    public static int max() {
        return max;
    }
}
