// Stand-in for Distant Horizons' DhApiEventInjector, not the real one: keeps the bound event handlers by event type.
package com.seibel.distanthorizons.api.methods.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DhApiEventInjector {
    public final Map<Class<?>, List<Object>> handlers = new HashMap<>();

    public <T> void bind(Class<T> eventType, T eventHandler) {
        handlers.computeIfAbsent(eventType, k -> new ArrayList<>()).add(eventHandler);
    }
}
