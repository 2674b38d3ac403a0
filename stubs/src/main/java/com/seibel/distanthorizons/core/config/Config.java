// Stand-in for Distant Horizons' Config, not the real one: config entries as plain static fields.
package com.seibel.distanthorizons.core.config;

import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiGeneratorPlan;
import com.seibel.distanthorizons.core.config.types.ConfigEntry;

public class Config {
    public static class Common {
        public static class WorldGenerator {
            public static ConfigEntry<EDhApiGeneratorPlan> generatorPlan = new ConfigEntry<>(EDhApiGeneratorPlan.SURFACE_AND_CHUNKS);
        }
    }
}
