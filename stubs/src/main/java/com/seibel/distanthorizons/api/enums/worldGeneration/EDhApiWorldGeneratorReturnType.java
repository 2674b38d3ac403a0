// Stand-in for Distant Horizons' EDhApiWorldGeneratorReturnType, not the real one: what a generator returns.
package com.seibel.distanthorizons.api.enums.worldGeneration;

public enum EDhApiWorldGeneratorReturnType {
    API_DATA_SOURCES
}
