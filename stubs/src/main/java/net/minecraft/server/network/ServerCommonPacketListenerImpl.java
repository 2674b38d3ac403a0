// Stand-in for Minecraft's ServerCommonPacketListenerImpl, not the real one: the server end of a connection.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;

public abstract class ServerCommonPacketListenerImpl implements PacketListener {
    protected final MinecraftServer server;
    protected final Connection connection;
    public final List<Packet<?>> sent = new ArrayList<>();

    protected ServerCommonPacketListenerImpl(Connection connection) {
        this(null, connection);
    }

    protected ServerCommonPacketListenerImpl(MinecraftServer server, Connection connection) {
        this.server = server;
        this.connection = connection;
    }

    public void send(Packet<?> packet) {
        send(packet, null);
    }

    /**
     * Only records the packet in sent and ignores the listener, so nothing reaches the connection,
     * unlike Minecraft.
     */
    public void send(Packet<?> packet, PacketSendListener listener) {
        sent.add(packet);
    }
}
