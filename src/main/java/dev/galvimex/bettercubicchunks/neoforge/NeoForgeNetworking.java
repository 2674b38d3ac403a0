package dev.galvimex.bettercubicchunks.neoforge;

import dev.galvimex.bettercubicchunks.platform.IPlatformNetworking;

import java.util.function.Predicate;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** NeoForge {@link IPlatformNetworking}: delegates to {@link PacketDistributor}. */
public final class NeoForgeNetworking implements IPlatformNetworking {

    /**
     * Whether the connected server accepts a given C2S payload type, set by the client networking registration.
     * Defaults to {@code false}, so nothing is reported as sendable until then.
     */
    public static volatile Predicate<CustomPacketPayload.Type<?>> clientCanSend = type -> false;

    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        PacketDistributor.sendToServer(payload);
    }

    /**
     * Stays false on a dedicated server and until the client registration replaces the predicate,
     * so nothing is sent early.
     */
    @Override
    public boolean canServerReceive(CustomPacketPayload.Type<?> type) {
        // Read on every call because the field is volatile and may be swapped at registration.
        return clientCanSend.test(type);
    }
}
