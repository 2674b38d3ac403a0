// Stand-in for NeoForge's PacketDistributor, not the real one: sends over the player's or the client's connection; without one keeps what is sent, in order (player null: to the server).
package net.neoforged.neoforge.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    public static final List<Sent> SENT = new CopyOnWriteArrayList<>();

    public record Sent(ServerPlayer player, CustomPacketPayload payload) {
    }

    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        if (player.connection != null) player.connection.send(new ClientboundCustomPayloadPacket(payload));
        else SENT.add(new Sent(player, payload));
    }

    public static void sendToServer(CustomPacketPayload payload) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection != null) connection.send(new ServerboundCustomPayloadPacket(payload));
        else SENT.add(new Sent(null, payload));
    }
}
