// Stand-in for Distant Horizons' EDhApiWorldGenerationStep, not the real one: generation steps.
package com.seibel.distanthorizons.api.enums.worldGeneration;

public enum EDhApiWorldGenerationStep {
    SURFACE,
    FEATURES
}
