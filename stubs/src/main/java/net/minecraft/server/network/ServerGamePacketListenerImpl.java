// Stand-in for Minecraft's ServerGamePacketListenerImpl, not the real one: a playing player's server connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(Connection connection) {
        super(connection);
    }

    public ServerPlayer getPlayer() {
        return player;
    }
}
