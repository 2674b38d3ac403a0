// Stand-in for Distant Horizons' AbstractDhWorld, not the real one: a DH world.
package com.seibel.distanthorizons.core.world;

import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

public abstract class AbstractDhWorld {
    public void unloadLevel(ILevelWrapper levelWrapper) {
    }
}
