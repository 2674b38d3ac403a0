// Stand-in for Distant Horizons' EDhApiDistantGeneratorMode, not the real one: generator modes.
package com.seibel.distanthorizons.api.enums.worldGeneration;

public enum EDhApiDistantGeneratorMode {
    PRE_EXISTING_ONLY,
    FEATURES
}
