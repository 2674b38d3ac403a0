// Stand-in for Minecraft's Connection, not the real one: a player's network link over a netty channel.
package net.minecraft.network;

import io.netty.channel.Channel;

public class Connection {
    private Channel channel;

    public Connection(Channel channel) {
        this.channel = channel;
    }

    public boolean isMemoryConnection() {
        return channel == null;
    }
}
