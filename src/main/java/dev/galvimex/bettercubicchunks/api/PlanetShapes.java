package dev.galvimex.bettercubicchunks.api;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.server.net.ServerNetHandlers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * The server registry of planet shapes: which geometry a level has.
 *
 * <p>Registered providers answer first; the first non-null {@link Planet} wins. Otherwise {@link #generatorPlanet}
 * derives the geometry from a {@link LodSurfaceSource} on the chunk generator.
 */
public final class PlanetShapes {

    /**
     * The planet provider: the level's {@link Planet}, or null to let the next provider answer.
     */
    @FunctionalInterface
    public interface Provider {
        @Nullable Planet planetOf(ServerLevel level);
    }

    /**
     * Copy-on-write, so a provider can register while of() is iterating; that iteration keeps the
     * snapshot taken when it started.
     */
    private static final List<Provider> PROVIDERS = new CopyOnWriteArrayList<>();

    private PlanetShapes() {}

    /**
     * Adds a planet shape provider. Providers run in registration order; the first non-null {@link Planet} wins.
     */
    public static void register(Provider provider) {
        PROVIDERS.add(provider);
    }

    /**
     * The level's planet: the providers' first answer, else the geometry of its chunk generator (via
     * {@link LodSurfaceSource}), else {@link Planet#FLAT}. A failing provider is logged and skipped.
     */
    public static Planet of(ServerLevel level) {
        // Nothing is cached here, so every call runs the providers again. A provider that failed
        // on one call is asked again on the next.
        for (Provider provider : PROVIDERS) {
            Planet planet;
            try {
                planet = provider.planetOf(level);
            } catch (RuntimeException e) {
                // Only RuntimeException is caught; an Error thrown by a provider propagates out of
                // of().
                BetterCubicChunks.LOGGER.error("A planet shape provider failed for {}", level.dimension().location(), e);
                continue;
            }
            if (planet != null) return planet;
        }
        return generatorPlanet(level);
    }

    /**
     * The geometry a chunk generator declares through its {@link LodSurfaceSource} (radius +
     * {@link LodSurfaceSource#lodPlanetShape}), else {@link Planet#FLAT}.
     */
    public static Planet generatorPlanet(ServerLevel level) {
        if (level.getChunkSource().getGenerator() instanceof LodSurfaceSource surface) {
            double radius = surface.lodGlobeRadius();
            // Written as a negation so that a NaN radius is flat as well as zero or negative ones.
            if (!(radius > 0.0)) return Planet.FLAT;
            var cube = surface.lodPlanetShape();
            // A cube shape is used only with a positive radius; otherwise the result is already
            // FLAT above.
            return cube == null ? Planet.globe(radius) : Planet.cube(radius, cube);
        }
        return Planet.FLAT;
    }

    /**
     * Re-sends the join data to every connected player, so clients pick up the current shapes.
     */
    public static void refresh(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Sends the whole join payload to each player, not just the shapes, once per connected
            // player.
            ServerNetHandlers.onPlayerJoin(player);
        }
    }

    /**
     * A level's geometry: flat, a globe ({@link #cube} {@code null}) or a cube sphere ({@link #cube} non-null). A cube
     * also carries the radius.
     */
    public record Planet(
        /**
         * Radius in blocks, or {@code <= 0} for flat.
         */
        double globeRadius,
        /**
         * The cube shape, or {@code null} for a globe / flat.
         */
        @Nullable LodSurfaceSource.PlanetShape cube
    ) {

        /**
         * A flat world.
         */
        public static final Planet FLAT = new Planet(0.0, null);

        /**
         * A globe of {@code radius} blocks (a non-positive radius is flat).
         */
        public static Planet globe(double radius) {
            return radius > 0.0 ? new Planet(radius, null) : FLAT;
        }

        /**
         * A cube of {@code radius} blocks and shape {@code cube} (a non-positive radius is flat).
         */
        public static Planet cube(double radius, LodSurfaceSource.PlanetShape cube) {
            return radius > 0.0 ? new Planet(radius, cube) : FLAT;
        }

        /**
         * Negated so that NaN counts as flat, matching generatorPlanet.
         */
        public boolean isFlat() { return !(globeRadius > 0.0); }

        /**
         * Whether this is a cube sphere.
         */
        public boolean isCube() {
            // The canonical constructor accepts any radius, so a Planet built directly with a
            // shape and a non-positive radius reports flat, not cube.
            return !isFlat() && cube != null;
        }

        @Override
        public String toString() {
            return isFlat() ? "flat"
                : isCube() ? "cube " + cube.toWire() + " on a globe of " + globeRadius
                : "globe of " + globeRadius;
        }

        /** The cube shape, or {@code null} for a globe / flat. */
        public @Nullable LodSurfaceSource.PlanetShape cube() { return cube; }
    }
}
