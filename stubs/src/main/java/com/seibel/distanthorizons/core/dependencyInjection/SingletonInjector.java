// Stand-in for Distant Horizons' SingletonInjector, not the real one: singletons bound by interface.
package com.seibel.distanthorizons.core.dependencyInjection;

import java.util.HashMap;
import java.util.Map;

public class SingletonInjector {
    public static final SingletonInjector INSTANCE = new SingletonInjector();

    public final Map<Class<?>, Object> bound = new HashMap<>();

    public <T> T get(Class<T> type) {
        return type.cast(bound.get(type));
    }
}
