// Stand-in for Minecraft's ServerGamePacketListenerImpl, not the real one: a playing player's server connection; its tick sends the pending columns.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {
    public ServerPlayer player;
    public final PlayerChunkSender chunkSender = new PlayerChunkSender();

    public ServerGamePacketListenerImpl(Connection connection) {
        super(connection);
    }

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection) {
        super(server, connection);
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public void tick() {
        chunkSender.sendNextChunks(player);
    }

    public void disconnect(Component reason) {
        connection.disconnect(reason);
    }
}
