// Stand-in for Distant Horizons' AbstractDhServerLevel, not the real one: a DH server level with its players and the player states its network handlers are registered for.
package com.seibel.distanthorizons.core.level;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import com.seibel.distanthorizons.core.multiplayer.server.ServerPlayerState;
import com.seibel.distanthorizons.core.wrapperInterfaces.misc.IServerPlayerWrapper;

public abstract class AbstractDhServerLevel implements IDhLevel {
    public final Set<IServerPlayerWrapper> players = new CopyOnWriteArraySet<>();
    /** One entry per registration: the player states whose network handlers this level registered. */
    public final List<ServerPlayerState> networkHandlers = new CopyOnWriteArrayList<>();

    public void addPlayer(IServerPlayerWrapper serverPlayer) {
        players.add(serverPlayer);
    }

    public void removePlayer(IServerPlayerWrapper serverPlayer) {
        players.remove(serverPlayer);
    }

    public void registerNetworkHandlers(ServerPlayerState serverPlayerState) {
        networkHandlers.add(serverPlayerState);
    }
}
