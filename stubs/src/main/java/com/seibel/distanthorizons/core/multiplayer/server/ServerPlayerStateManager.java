// Stand-in for Distant Horizons' ServerPlayerStateManager, not the real one: holds the connected players' states.
package com.seibel.distanthorizons.core.multiplayer.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServerPlayerStateManager {
    public final List<ServerPlayerState> connectedPlayers = new CopyOnWriteArrayList<>();

    public List<ServerPlayerState> getConnectedPlayers() {
        return connectedPlayers;
    }
}
