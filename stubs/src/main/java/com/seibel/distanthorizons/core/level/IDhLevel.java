// Stand-in for Distant Horizons' IDhLevel, not the real one: a DH level.
package com.seibel.distanthorizons.core.level;

import java.util.List;

import com.seibel.distanthorizons.core.render.RenderBufferHandler;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

public interface IDhLevel {
    ILevelWrapper getLevelWrapper();

    default void addDebugMenuStringsToList(List<String> messageList) {
    }

    default RenderBufferHandler getRenderBufferHandler() {
        return null;
    }
}
