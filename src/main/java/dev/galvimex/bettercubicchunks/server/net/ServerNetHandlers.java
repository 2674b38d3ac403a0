package dev.galvimex.bettercubicchunks.server.net;

import dev.galvimex.bettercubicchunks.api.PlanetShapes;
import dev.galvimex.bettercubicchunks.config.BccConfig;
import dev.galvimex.bettercubicchunks.net.CubicClientSettingsPayload;
import dev.galvimex.bettercubicchunks.net.CubicHandshakePayload;
import dev.galvimex.bettercubicchunks.net.CubicNetworking;
import dev.galvimex.bettercubicchunks.platform.Services;
import dev.galvimex.bettercubicchunks.server.CubicServerLevel;
import dev.galvimex.bettercubicchunks.server.ICubicServerLevel;
import dev.galvimex.bettercubicchunks.worldgen.cube.CubeWorldGenerator;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side packet logic — builds the handshake contents (config + globe planet
 * metadata + per-dimension cube descriptors) and dispatches client-settings payloads.
 */
public final class ServerNetHandlers {

    private ServerNetHandlers() {}

    /** Sends the handshake payload to a joining player. */
    public static void onPlayerJoin(ServerPlayer player) {
        BccConfig config = BccConfig.get();
        Map<String, Double> globeRadii = new HashMap<>();
        Map<String, String> cubeWorlds = new HashMap<>();

        // Non-flat dimensions report their globe radius, and cube-shaped planets their wire form.
        Map<String, String> planetShapes = new HashMap<>();
        // All maps are keyed by the dimension id string, so a receiver can match entries across
        // the three maps.
        for (ServerLevel level : player.server.getAllLevels()) {
            var planet = PlanetShapes.of(level);
            if (!planet.isFlat()) {
                globeRadii.put(level.dimension().location().toString(), planet.globeRadius());
                // Cube shapes are only sent for non-flat planets, so a flat level never appears in
                // planetShapes even if it has a cube.
                if (planet.cube() != null) {
                    planetShapes.put(level.dimension().location().toString(), planet.cube().toWire());
                }
            }
            if (level.getChunkSource().getGenerator() instanceof CubeWorldGenerator gen) {
                var s = gen.settings();
                // A comma-joined descriptor whose field order is the wire layout. Reordering or
                // adding fields changes what the receiver splits out.
                cubeWorlds.put(level.dimension().location().toString(),
                        s.size() + "," + s.fillPercent() + "," + s.gravity().name()
                                + "," + s.gravityCylinderPercent() + "," + s.edgePercent());
            }
        }

        Services.NETWORK.sendToPlayer(player, new CubicHandshakePayload(
                config.positionPacking().name(),
                CubicNetworking.PROTOCOL_VERSION,
                config.verticalLoadDistance(),
                globeRadii,
                cubeWorlds,
                planetShapes));
    }

    /** Apply a client's chosen vertical view distance to every cubic level. */
    public static void handleClientSettings(ServerPlayer player, CubicClientSettingsPayload msg) {
        // Clamped to [0, configured verticalLoadDistance]. With a limit of 8, a request of 12
        // becomes 8 and -3 becomes 0.
        int verticalViewDistance = Math.max(0,
                Math.min(msg.verticalViewDistance(), BccConfig.get().verticalLoadDistance()));
        for (ServerLevel level : player.server.getAllLevels()) {
            CubicServerLevel cubic = ((ICubicServerLevel) level).bcc$cubic();
            // Levels without cubic state return null and are skipped. Only the cached player value
            // applies to them.
            if (cubic != null) {
                cubic.onPlayerSettings(player, verticalViewDistance);
            }
        }
        // Cache it on the player as well.
        ((ICubicServerPlayer) player).bcc$setVerticalViewDistance(verticalViewDistance);
    }

    /** Extended interface for {@link ServerPlayer} to carry BCC-specific state. */
    public interface ICubicServerPlayer {
        int bcc$verticalViewDistance();
        void bcc$setVerticalViewDistance(int v);
    }
}
