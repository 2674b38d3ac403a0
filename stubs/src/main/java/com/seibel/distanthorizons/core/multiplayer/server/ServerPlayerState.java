// Stand-in for Distant Horizons' ServerPlayerState, not the real one: a connected player's state: its wrapper and the Minecraft level it was last seen in.
package com.seibel.distanthorizons.core.multiplayer.server;

import com.seibel.distanthorizons.core.wrapperInterfaces.misc.IServerPlayerWrapper;

public class ServerPlayerState {
    public final IServerPlayerWrapper serverPlayer;
    public Object lastLevel;

    public ServerPlayerState(IServerPlayerWrapper serverPlayer, Object level) {
        this.serverPlayer = serverPlayer;
        this.lastLevel = level;
    }
}
