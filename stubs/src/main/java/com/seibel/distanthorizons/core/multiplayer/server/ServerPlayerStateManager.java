// Stand-in for Distant Horizons' ServerPlayerStateManager, not the real one: holds the connected players.
package com.seibel.distanthorizons.core.multiplayer.server;

import java.util.ArrayList;
import java.util.List;

public class ServerPlayerStateManager {
    public final List<ServerPlayerState> connectedPlayers = new ArrayList<>();

    public List<ServerPlayerState> getConnectedPlayers() {
        return connectedPlayers;
    }
}
