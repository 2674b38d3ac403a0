// Stand-in for NeoForge's PacketDistributor, not the real one: keeps what is sent, in order (player null: to the server).
package net.neoforged.neoforge.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    public static final List<Sent> SENT = new CopyOnWriteArrayList<>();

    public record Sent(ServerPlayer player, CustomPacketPayload payload) {
    }

    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        SENT.add(new Sent(player, payload));
    }

    public static void sendToServer(CustomPacketPayload payload) {
        SENT.add(new Sent(null, payload));
    }
}
