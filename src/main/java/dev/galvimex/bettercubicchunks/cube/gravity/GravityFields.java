package dev.galvimex.bettercubicchunks.cube.gravity;

import dev.galvimex.bettercubicchunks.cube.GravityField;
import dev.galvimex.bettercubicchunks.worldgen.cube.CubeWorldGenerator;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Looks up the {@link GravityField} for a level. */
public final class GravityFields {
    /** Resolves the {@link GravityField} of a client-side level; {@code null}
     *  until installed. */
    @Nullable
    public static volatile Function<Level, GravityField> clientResolver;

    /**
     * Weak keys let an unloaded level drop its entry; every access holds the map's own lock.
     */
    private static final Map<Level, GravityField> SERVER = new WeakHashMap<>();
    private static final GravityField NONE = null;

    private GravityFields() {}

    /** The level's gravity field, or {@code null} if it has none (or, on the
     *  client, before the resolver is installed). The server reads the field off
     *  the world's generator and caches it per level. */
    @Nullable
    public static GravityField of(Level level) {
        if (level.isClientSide()) {
            // Reads the volatile once so the null check and the call see the same resolver.
            Function<Level, GravityField> resolver = clientResolver;
            return resolver == null ? null : resolver.apply(level);
        }
        if (level instanceof ServerLevel server) {
            synchronized (SERVER) {
                // Uses containsKey rather than a null check on get, because a level without a
                // field caches null and would otherwise be looked up again on every call.
                if (!SERVER.containsKey(server)) {
                    SERVER.put(server, server.getChunkSource().getGenerator() instanceof CubeWorldGenerator cube
                            ? cube.gravity() : NONE);
                }
                return SERVER.get(server);
            }
        }
        return null;
    }
}
