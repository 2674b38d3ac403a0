// Stand-in for Minecraft's Connection, not the real one: a player's network link over a netty channel.
package net.minecraft.network;

import io.netty.channel.Channel;

import net.minecraft.network.chat.Component;

public class Connection {
    private Channel channel;
    private Component disconnectedReason;

    public Connection(Channel channel) {
        this.channel = channel;
    }

    public void disconnect(Component reason) {
        disconnectedReason = reason;
    }

    public boolean isConnected() {
        return disconnectedReason == null;
    }

    public Component getDisconnectedReason() {
        return disconnectedReason;
    }

    public boolean isMemoryConnection() {
        return channel == null;
    }
}
