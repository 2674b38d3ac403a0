// Stand-in for Distant Horizons' IDhApiFullDataSource, not the real one: columns of data points.
package com.seibel.distanthorizons.api.objects.data;

import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGenerationStep;

import java.util.List;

public interface IDhApiFullDataSource {
    int getWidthInDataColumns();

    void setApiDataPointColumn(int relX, int relZ, EDhApiWorldGenerationStep worldGenStep, List<DhApiTerrainDataPoint> dataPoints);

    List<DhApiTerrainDataPoint> getApiDataPointColumn(int relX, int relZ);
}
