// Stand-in for Distant Horizons' IDhApiLevelWrapper, not the real one: a wrapped level.
package com.seibel.distanthorizons.api.interfaces.world;

import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiLevelType;

public interface IDhApiLevelWrapper {
    EDhApiLevelType getLevelType();

    Object getWrappedMcObject();

    int getMinHeight();

    int getMaxHeight();
}
