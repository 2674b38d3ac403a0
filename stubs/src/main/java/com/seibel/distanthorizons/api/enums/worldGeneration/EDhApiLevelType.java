// Stand-in for Distant Horizons' EDhApiLevelType, not the real one: level kinds.
package com.seibel.distanthorizons.api.enums.worldGeneration;

public enum EDhApiLevelType {
    SERVER_LEVEL,
    CLIENT_LEVEL
}
