// Stand-in for Distant Horizons' IServerPlayerWrapper, not the real one: a wrapped server player.
package com.seibel.distanthorizons.core.wrapperInterfaces.misc;

import com.seibel.distanthorizons.core.wrapperInterfaces.world.IServerLevelWrapper;

public interface IServerPlayerWrapper {
    Object getWrappedMcObject();

    IServerLevelWrapper getLevel();
}
