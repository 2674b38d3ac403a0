// Stand-in for Distant Horizons' IDhApiConfigValue, not the real one: one config value.
package com.seibel.distanthorizons.api.interfaces.config;

public interface IDhApiConfigValue<T> {
    T getValue();

    void setValue(T value);
}
