// Stand-in for Distant Horizons' EDhApiGeneratorPlan, not the real one: which generation kinds are enabled.
package com.seibel.distanthorizons.api.enums.worldGeneration;

public enum EDhApiGeneratorPlan {
    NONE(false, false),
    SURFACE_ONLY(false, true),
    CHUNKS_ONLY(true, false),
    SURFACE_AND_CHUNKS(true, true);

    public final boolean chunkGenEnabled;
    public final boolean surfaceGenEnabled;

    EDhApiGeneratorPlan(boolean chunkGenEnabled, boolean surfaceGenEnabled) {
        this.chunkGenEnabled = chunkGenEnabled;
        this.surfaceGenEnabled = surfaceGenEnabled;
    }
}
