// Stand-in for Distant Horizons' IDhApiConfig, not the real one: the config root.
package com.seibel.distanthorizons.api.interfaces.config;

public interface IDhApiConfig {
    IDhApiGraphicsConfig graphics();

    IDhApiDebuggingConfig debugging();
}
