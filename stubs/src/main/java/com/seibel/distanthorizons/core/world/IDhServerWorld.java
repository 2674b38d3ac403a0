// Stand-in for Distant Horizons' IDhServerWorld, not the real one: a DH server world.
package com.seibel.distanthorizons.core.world;

import com.seibel.distanthorizons.core.level.IDhLevel;
import com.seibel.distanthorizons.core.multiplayer.server.ServerPlayerStateManager;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

public interface IDhServerWorld {
    IDhLevel getOrLoadLevel(ILevelWrapper levelWrapper);

    IDhLevel getLevel(ILevelWrapper levelWrapper);

    ServerPlayerStateManager getServerPlayerStateManager();
}
