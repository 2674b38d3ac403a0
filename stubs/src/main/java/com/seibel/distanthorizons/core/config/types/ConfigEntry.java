// Stand-in for Distant Horizons' ConfigEntry, not the real one: holds one config value.
package com.seibel.distanthorizons.core.config.types;

import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;

public class ConfigEntry<T> implements IDhApiConfigValue<T> {
    private volatile T value;

    public ConfigEntry(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    public void setValue(T value) {
        this.value = value;
    }
}
