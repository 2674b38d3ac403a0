// Stand-in for Distant Horizons' DhApiLevelLoadEvent, not the real one: the level-load event handler.
package com.seibel.distanthorizons.api.methods.events.abstractEvents;

import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

public abstract class DhApiLevelLoadEvent {
    public abstract void onLevelLoad(DhApiEventParam<EventParam> event);

    public static class EventParam {
        public final IDhApiLevelWrapper levelWrapper;

        public EventParam(IDhApiLevelWrapper levelWrapper) {
            this.levelWrapper = levelWrapper;
        }
    }
}
