// Stand-in for Minecraft's ClientPacketListener, not the real one: the client's side of a connection and the payload channels the server has.
package net.minecraft.client.multiplayer;

import java.util.Set;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class ClientPacketListener {
    private final Connection connection;
    private final Set<CustomPacketPayload.Type<?>> channels;

    public ClientPacketListener(Connection connection, Set<CustomPacketPayload.Type<?>> channels) {
        this.connection = connection;
        this.channels = channels;
    }

    public Connection getConnection() {
        return connection;
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return channels.contains(type);
    }
}
