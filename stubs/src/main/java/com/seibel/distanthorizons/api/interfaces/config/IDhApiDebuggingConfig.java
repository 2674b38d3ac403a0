// Stand-in for Distant Horizons' IDhApiDebuggingConfig, not the real one: the debugging config.
package com.seibel.distanthorizons.api.interfaces.config;

import com.seibel.distanthorizons.api.enums.rendering.EDhApiDebugRendering;

public interface IDhApiDebuggingConfig {
    IDhApiConfigValue<EDhApiDebugRendering> debugRendering();

    IDhApiConfigValue<Boolean> lodOnlyMode();
}
