package dev.galvimex.bettercubicchunks.neoforge.client;

import dev.galvimex.bettercubicchunks.client.ClientCubeHandler;
import dev.galvimex.bettercubicchunks.neoforge.NeoForgeNetworking;
import dev.galvimex.bettercubicchunks.net.CubicNetworking;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Client-side network registration: registers the clientbound cubic payload handlers against
 * {@code ClientCubeHandler} and provides the {@link NeoForgeNetworking#clientCanSend} probe
 * that tells whether a serverbound payload may be sent.
 */
public final class NeoForgeClientNetworking {
    private NeoForgeClientNetworking() {}

    /**
     * Call once per registration event. It replaces the shared clientCanSend probe and registers
     * the five clientbound handlers. The server-side branch registers the same payload types with
     * no-op handlers.
     */
    public static void registerClientHandlers(PayloadRegistrar registrar) {
        // A payload can be sent only if the current connection has its channel.
        NeoForgeNetworking.clientCanSend = id -> {
            ClientPacketListener connection = Minecraft.getInstance().getConnection();
            return connection != null && connection.hasChannel(id);
        };
        // Only the payload is forwarded. The handlers do not use the context.
        registrar.playToClient(CubicNetworking.HANDSHAKE, CubicNetworking.HANDSHAKE_CODEC,
                (p, c) -> ClientCubeHandler.handleHandshake(p));
        registrar.playToClient(CubicNetworking.COLUMN, CubicNetworking.COLUMN_CODEC,
                (p, c) -> ClientCubeHandler.handleColumn(p));
        registrar.playToClient(CubicNetworking.COLUMN_GROUND, CubicNetworking.COLUMN_GROUND_CODEC,
                (p, c) -> ClientCubeHandler.handleColumnGround(p));
        registrar.playToClient(CubicNetworking.CUBE_DATA, CubicNetworking.CUBE_DATA_CODEC,
                (p, c) -> ClientCubeHandler.handleCubeData(p));
        registrar.playToClient(CubicNetworking.CUBE_UNLOAD, CubicNetworking.CUBE_UNLOAD_CODEC,
                (p, c) -> ClientCubeHandler.handleCubeUnload(p));
    }
}
