// Stand-in for Distant Horizons' AbstractDhServerLevel, not the real one: a DH server level with players.
package com.seibel.distanthorizons.core.level;

import com.seibel.distanthorizons.core.multiplayer.server.ServerPlayerState;
import com.seibel.distanthorizons.core.wrapperInterfaces.misc.IServerPlayerWrapper;

public abstract class AbstractDhServerLevel implements IDhLevel {
    public void addPlayer(IServerPlayerWrapper serverPlayer) {
    }

    public void removePlayer(IServerPlayerWrapper serverPlayer) {
    }

    public void registerNetworkHandlers(ServerPlayerState serverPlayerState) {
    }
}
