package dev.galvimex.bettercubicchunks.compat.portals;

import java.util.function.Consumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Compatibility with portal mods such as Immersive Portals. The mod side registers a bridge; until it
 * does, the integration is inactive.
 */
public final class PortalCompat {

    /**
     * An area the server keeps loaded for a portal's view: a square of columns around a chunk, and
     * optionally a vertical centre.
     */
    public record Loader(ResourceKey<Level> dimension, int chunkX, int chunkZ, int radius,
                         int centerY, boolean hasCenterY) {}

    /**
     * Implemented on the portal mod side and installed with setBridge.
     */
    public interface Bridge {
        /** Passes every loader currently active for this player to {@code out}. */
        void forEachLoader(ServerPlayer player, Consumer<Loader> out);

        /** The client-side level of the given dimension, or null if there is none. */
        @Nullable
        ClientLevel clientLevel(ResourceKey<Level> dimension);
    }

    /**
     * Volatile, so a bridge set on one thread is seen by every other thread without locking. Null
     * means the integration is inactive.
     */
    @Nullable
    private static volatile Bridge bridge;

    private PortalCompat() {}

    /**
     * Can be replaced, or cleared with null, at any time; later reads see the new value.
     */
    public static void setBridge(Bridge value) {
        bridge = value;
    }

    public static boolean active() {
        return bridge != null;
    }

    /**
     * The field can change between active() and this call, so callers read it once into a local
     * and check that for null.
     */
    @Nullable
    public static Bridge bridge() {
        return bridge;
    }
}
