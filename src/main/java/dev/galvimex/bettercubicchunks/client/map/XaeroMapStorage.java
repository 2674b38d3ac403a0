package dev.galvimex.bettercubicchunks.client.map;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.core.CubicDimensions;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Tells Xaero's World Map whether a map dimension is cubic, reached through reflection rather than
 * Xaero's own types, so this class references nothing of Xaero's.
 */
public final class XaeroMapStorage {

    // Looked up on the first map dimension asked about.
    private static volatile Method dimIdGetter;
    /**
     * Once set, this is never cleared, so every later call answers FALSE.
     */
    private static volatile boolean lookupFailed;

    private XaeroMapStorage() {
    }

    /**
     * Whether the map dimension is a cubic one.
     *
     * @return {@code Boolean.TRUE} for a cubic dimension, {@code Boolean.FALSE} for any other or once a
     *         lookup has failed, and {@code null} when there is no integrated server or it has no such
     *         level loaded.
     */
    public static Boolean keepsOwnFiles(Object mapDimension) {
        // Checked before the server, so after a failure even a missing server gives FALSE, not
        // null.
        if (lookupFailed) {
            return Boolean.FALSE;
        }

        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();

        if (server == null) {
            // Without an integrated server there is no level to ask.
            return null;
        }

        try {
            Method getter = dimIdGetter;

            if (getter == null) {
                // The method is taken from the first dimension's class and reused for every later
                // one.
                getter = mapDimension.getClass().getMethod("getDimId");
                dimIdGetter = getter;
            }

            Object key = getter.invoke(mapDimension);

            // A key of any other type is answered as not cubic.
            if (key instanceof ResourceKey<?> levelKey) {
                @SuppressWarnings("unchecked")
                ServerLevel level = server.getLevel((ResourceKey<Level>) levelKey);

                // A level the server has not loaded gives null, the same as having no server.
                return level == null ? null : CubicDimensions.isCubic(level);
            }

            return Boolean.FALSE;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // A failed lookup is not tried again; every later dimension is answered as not cubic.
            lookupFailed = true;

            BetterCubicChunks.LOGGER.warn(
                    "Xaero's World Map: could not tell which dimension a map is of; it keeps reading the world's chunk files", e);

            return Boolean.FALSE;
        }
    }
}
