package dev.galvimex.bettercubicchunks.client;

import dev.galvimex.bettercubicchunks.api.LodSurfaceSource;
import dev.galvimex.bettercubicchunks.cube.CubeWorldSettings;
import dev.galvimex.bettercubicchunks.cube.GravityField;
import dev.galvimex.bettercubicchunks.cube.GravityMode;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Cubic state of the connected server as announced in its handshake.
 */
public final class ClientCubicState {
    /** Maximum vertical distance the server allows, -1 when none was announced. */
    public static volatile int serverMaxVerticalDistance = -1;

    /** Globe radii by dimension id. */
    public static volatile Map<String, Double> globeRadii = Map.of();

    /** Cube world settings by dimension id. */
    public static volatile Map<String, CubeWorldSettings> cubeWorlds = Map.of();

    /** Planet shapes by dimension id. */
    public static volatile Map<String, LodSurfaceSource.PlanetShape> planetShapes = Map.of();

    /**
     * Cache for cubeWorld. lastSettings and lastGravity are valid only while lastLevel is the
     * level asked for. A null lastLevel forces a recompute.
     */
    @Nullable
    private static ClientLevel lastLevel;
    @Nullable
    private static CubeWorldSettings lastSettings;
    @Nullable
    private static GravityField lastGravity;

    private ClientCubicState() {
    }

    /**
     * Returns every field to its state before any handshake, including the cache.
     */
    public static void reset() {
        serverMaxVerticalDistance = -1;
        globeRadii = Map.of();
        cubeWorlds = Map.of();
        planetShapes = Map.of();
        lastLevel = null;
        lastSettings = null;
        lastGravity = null;
    }

    /** Globe radius of a dimension as announced by the server, 0 when none was announced. */
    public static double globeRadius(ResourceKey<Level> dimension) {
        Double r = globeRadii.get(dimension.location().toString());
        // Dimensions without an announced radius read as 0.
        return r == null ? 0 : r;
    }

    /** Planet shape of a dimension as announced by the server, null when none was announced. */
    @Nullable
    public static LodSurfaceSource.PlanetShape planetShape(ResourceKey<Level> dimension) {
        return planetShapes.get(dimension.location().toString());
    }

    /**
     * Entries whose shape fromWire cannot parse are skipped. The field is replaced whole by an
     * immutable copy, so readers of the volatile field never see a partial map.
     */
    public static void setPlanetShapes(Map<String, String> wire) {
        Map<String, LodSurfaceSource.PlanetShape> parsed = new HashMap<>();
        for (Map.Entry<String, String> entry : wire.entrySet()) {
            LodSurfaceSource.PlanetShape shape =
                    LodSurfaceSource.PlanetShape.fromWire(entry.getValue());
            if (shape != null) {
                parsed.put(entry.getKey(), shape);
            }
        }
        planetShapes = Map.copyOf(parsed);
    }

    /**
     * Each value is comma separated. Parts 0, 1 and 3 are integers, part 2 is a gravity mode name,
     * and an optional part 4 defaults to 0. Entries with fewer than four parts are skipped. A
     * non-numeric part throws NumberFormatException before cubeWorlds is replaced.
     */
    public static void setCubeWorlds(java.util.Map<String, String> wire) {
        java.util.Map<String, CubeWorldSettings> parsed = new HashMap<>();
        for (java.util.Map.Entry<String, String> entry : wire.entrySet()) {
            String[] parts = entry.getValue().split(",");
            if (parts.length < 4) {
                continue;
            }
            parsed.put(entry.getKey(), new CubeWorldSettings(
                    Integer.parseInt(parts[0]),
                    Integer.parseInt(parts[1]),
                    GravityMode.fromName(parts[2]),
                    Integer.parseInt(parts[3]),
                    true, true, parts.length >= 5 ? Integer.parseInt(parts[4]) : 0));
        }
        cubeWorlds = java.util.Map.copyOf(parsed);
        // Clears the cache so the next lookup reads the new map.
        lastLevel = null;
        dev.galvimex.bettercubicchunks.BetterCubicChunks.LOGGER.info(
                "Cube worlds of this server: {}", parsed.keySet());
    }

    /** Cube world of a dimension, null for a natural one. */
    @Nullable
    public static CubeWorldSettings cubeWorld(@Nullable ClientLevel level) {
        if (level == null) {
            return null;
        }
        // Recomputed only when the level instance changes.
        if (level != lastLevel) {
            CubeWorldSettings settings = cubeWorlds.get(level.dimension().location().toString());
            if (settings == null) {
                // The integrated server is consulted only when the server announced nothing for
                // this dimension.
                settings = singleplayerCubeWorld(level);
            }
            lastSettings = settings;
            lastGravity = settings == null ? null : new GravityField(settings);
            // Set last, after the cached values.
            lastLevel = level;
        }
        return lastSettings;
    }

    /**
     * In singleplayer, reads the settings from the integrated server's generator for
     * the same dimension.
     */
    @Nullable
    private static CubeWorldSettings singleplayerCubeWorld(ClientLevel level) {
        net.minecraft.client.server.IntegratedServer integrated =
                net.minecraft.client.Minecraft.getInstance().getSingleplayerServer();
        if (integrated == null) {
            return null;
        }
        net.minecraft.server.level.ServerLevel served = integrated.getLevel(level.dimension());
        return served != null && served.getChunkSource().getGenerator()
                instanceof dev.galvimex.bettercubicchunks.worldgen.cube.CubeWorldGenerator cube
                        ? cube.settings() : null;
    }

    /** Gravity of a cube world, null elsewhere. */
    @Nullable
    public static GravityField gravity(@Nullable ClientLevel level) {
        // Called to refresh the cache for this level. The identity check then withholds gravity
        // cached for another level.
        cubeWorld(level);
        return level == lastLevel ? lastGravity : null;
    }

    /** True when the current dimension is a cube world. */
    public static boolean inCubeWorld() {
        return cubeWorld(net.minecraft.client.Minecraft.getInstance().level) != null;
    }
}
