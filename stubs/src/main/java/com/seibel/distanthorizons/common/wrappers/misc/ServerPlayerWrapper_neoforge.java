// Stand-in for Distant Horizons' NeoForge ServerPlayerWrapper, not the real one: one wrapper per player connection.
package com.seibel.distanthorizons.common.wrappers.misc;

import java.util.Map;
import java.util.WeakHashMap;

import com.seibel.distanthorizons.common.wrappers.world.ServerLevelWrapper_neoforge;
import com.seibel.distanthorizons.core.wrapperInterfaces.misc.IServerPlayerWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IServerLevelWrapper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ServerPlayerWrapper_neoforge implements IServerPlayerWrapper {
    private static final Map<ServerGamePacketListenerImpl, ServerPlayerWrapper_neoforge> WRAPPERS = new WeakHashMap<>();

    private final ServerGamePacketListenerImpl connection;

    private ServerPlayerWrapper_neoforge(ServerGamePacketListenerImpl connection) {
        this.connection = connection;
    }

    public static synchronized ServerPlayerWrapper_neoforge getWrapper(ServerPlayer player) {
        return WRAPPERS.computeIfAbsent(player.connection, ServerPlayerWrapper_neoforge::new);
    }

    @Override
    public Object getWrappedMcObject() {
        return connection.player;
    }

    public IServerLevelWrapper getLevel() {
        return ServerLevelWrapper_neoforge.getWrapper(connection.player.serverLevel());
    }
}
