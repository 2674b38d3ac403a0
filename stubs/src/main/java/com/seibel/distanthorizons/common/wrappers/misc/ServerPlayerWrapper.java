// Stand-in for Distant Horizons' ServerPlayerWrapper, not the real one: one wrapper per player connection.
package com.seibel.distanthorizons.common.wrappers.misc;

import java.util.Map;
import java.util.WeakHashMap;

import com.seibel.distanthorizons.common.wrappers.world.ServerLevelWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.misc.IServerPlayerWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IServerLevelWrapper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ServerPlayerWrapper implements IServerPlayerWrapper {
    private static final Map<ServerGamePacketListenerImpl, ServerPlayerWrapper> WRAPPERS = new WeakHashMap<>();

    private final ServerGamePacketListenerImpl connection;

    private ServerPlayerWrapper(ServerGamePacketListenerImpl connection) {
        this.connection = connection;
    }

    public static synchronized ServerPlayerWrapper getWrapper(ServerPlayer player) {
        return WRAPPERS.computeIfAbsent(player.connection, ServerPlayerWrapper::new);
    }

    @Override
    public Object getWrappedMcObject() {
        return connection.player;
    }

    public IServerLevelWrapper getLevel() {
        return ServerLevelWrapper.getWrapper(connection.player.serverLevel());
    }
}
