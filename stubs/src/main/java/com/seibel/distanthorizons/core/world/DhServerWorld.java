// Stand-in for Distant Horizons' server world, not the real one: a DH level for each server level wrapper it loads (band wrappers too), each firing the API's level-load event and registering its network handlers for the connected players; a state per connected player.
package com.seibel.distanthorizons.core.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.seibel.distanthorizons.core.api.internal.ServerApi;
import com.seibel.distanthorizons.core.level.DhServerLevel;
import com.seibel.distanthorizons.core.level.IDhLevel;
import com.seibel.distanthorizons.core.multiplayer.server.ServerPlayerState;
import com.seibel.distanthorizons.core.multiplayer.server.ServerPlayerStateManager;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IServerLevelWrapper;

public class DhServerWorld extends AbstractDhWorld implements IDhServerWorld {
    private final Map<ILevelWrapper, DhServerLevel> levels = new ConcurrentHashMap<>();
    private final ServerPlayerStateManager playerStates = new ServerPlayerStateManager();

    @Override
    public IDhLevel getOrLoadLevel(ILevelWrapper levelWrapper) {
        if (!(levelWrapper instanceof IServerLevelWrapper serverWrapper)) return null;
        DhServerLevel level;
        synchronized (levels) {
            level = levels.get(levelWrapper);
            if (level != null) return level;
            level = new DhServerLevel(levelWrapper);
            levels.put(levelWrapper, level);
        }
        levelWrapper.setDhLevel(level);
        for (ServerPlayerState state : playerStates.getConnectedPlayers()) level.registerNetworkHandlers(state);
        ServerApi.INSTANCE.levelLoaded(serverWrapper);
        return level;
    }

    @Override
    public IDhLevel getLevel(ILevelWrapper levelWrapper) {
        return levels.get(levelWrapper);
    }

    @Override
    public Iterable<? extends IDhLevel> getAllLoadedLevels() {
        return new ArrayList<>(levels.values());
    }

    @Override
    public void unloadLevel(ILevelWrapper levelWrapper) {
        if (levels.remove(levelWrapper) != null) levelWrapper.setDhLevel(null);
    }

    @Override
    public ServerPlayerStateManager getServerPlayerStateManager() {
        return playerStates;
    }

    /** A player connected: its state, with every loaded level's network handlers registered for it. */
    public ServerPlayerState addPlayer(ServerPlayerState state) {
        playerStates.getConnectedPlayers().add(state);
        for (DhServerLevel level : levels.values()) level.registerNetworkHandlers(state);
        return state;
    }

    public List<ServerPlayerState> players() {
        return playerStates.getConnectedPlayers();
    }
}
