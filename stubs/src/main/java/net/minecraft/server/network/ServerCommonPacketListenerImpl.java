// Stand-in for Minecraft's ServerCommonPacketListenerImpl, not the real one: the server end of a connection.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

public abstract class ServerCommonPacketListenerImpl implements PacketListener {
    protected final Connection connection;
    public final List<Packet<?>> sent = new ArrayList<>();

    protected ServerCommonPacketListenerImpl(Connection connection) {
        this.connection = connection;
    }

    public void send(Packet<?> packet) {
        sent.add(packet);
    }
}
