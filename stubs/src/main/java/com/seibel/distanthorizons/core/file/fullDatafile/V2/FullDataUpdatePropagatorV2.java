// Stand-in for Distant Horizons' FullDataUpdatePropagatorV2, not the real one: a settable propagate task limit.
package com.seibel.distanthorizons.core.file.fullDatafile.V2;

public class FullDataUpdatePropagatorV2 {
    public static volatile int maxPropagateTaskCount = 10;

    public static int getMaxPropagateTaskCount() {
        return maxPropagateTaskCount;
    }
}
