// Stand-in for Distant Horizons' IDhApiGraphicsConfig, not the real one: the graphics config.
package com.seibel.distanthorizons.api.interfaces.config;

public interface IDhApiGraphicsConfig {
    IDhApiConfigValue<Boolean> renderingEnabled();
}
