// Stand-in for Distant Horizons' DhApiWorldGenOverrides, not the real one: keeps the registered generator per level.
package com.seibel.distanthorizons.api.methods.override;

import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGenerator;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.objects.DhApiResult;

import java.util.HashMap;
import java.util.Map;

public class DhApiWorldGenOverrides {
    public final Map<IDhApiLevelWrapper, IDhApiWorldGenerator> overrides = new HashMap<>();

    public DhApiResult<Void> registerWorldGeneratorOverride(IDhApiLevelWrapper levelWrapper, IDhApiWorldGenerator worldGenerator) {
        overrides.put(levelWrapper, worldGenerator);
        return new DhApiResult<>(true, "");
    }
}
