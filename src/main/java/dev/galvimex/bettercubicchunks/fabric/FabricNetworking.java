/*
 * Routes payload sends for the shared code: server-to-player sends go straight through Fabric's
 * server networking, while client-to-server sends and the can-send check go through two swappable
 * static functions. Until the client entrypoint replaces them, sendToServer throws
 * IllegalStateException and canServerReceive answers false, which is what a dedicated server
 * keeps.
 */
package dev.galvimex.bettercubicchunks.fabric;

import dev.galvimex.bettercubicchunks.platform.IPlatformNetworking;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * Fabric implementation of {@link IPlatformNetworking}.
 *
 * <p>The client-to-server send path is set by
 * {@code BetterCubicChunksFabricClient#onInitializeClient}; this keeps the
 * dedicated-server jar from referencing client-only networking classes.
 */
public final class FabricNetworking implements IPlatformNetworking {

    /**
     * Both fields are volatile so the functions set during client startup are seen by whichever
     * thread sends later.
     */
    public static volatile Consumer<CustomPacketPayload> clientSender = p -> {
        throw new IllegalStateException("Not on a client");
    };

    public static volatile Predicate<CustomPacketPayload.Type<?>> clientCanSend = t -> false;

    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        ServerPlayNetworking.send(player, payload);
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        clientSender.accept(payload);
    }

    @Override
    public boolean canServerReceive(CustomPacketPayload.Type<?> type) {
        return clientCanSend.test(type);
    }
}
