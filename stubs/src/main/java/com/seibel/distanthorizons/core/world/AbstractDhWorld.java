// Stand-in for Distant Horizons' AbstractDhWorld, not the real one: a DH world.
package com.seibel.distanthorizons.core.world;

import com.seibel.distanthorizons.core.level.IDhLevel;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

public abstract class AbstractDhWorld {
    public abstract Iterable<? extends IDhLevel> getAllLoadedLevels();

    public int getLoadedLevelCount() {
        int count = 0;
        for (IDhLevel level : getAllLoadedLevels()) count++;
        return count;
    }

    public void unloadLevel(ILevelWrapper levelWrapper) {
    }
}
