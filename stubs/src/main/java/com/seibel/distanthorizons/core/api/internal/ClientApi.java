// Stand-in for Distant Horizons' ClientApi, not the real one: a settable camera speed.
package com.seibel.distanthorizons.core.api.internal;

public class ClientApi {
    public static final ClientApi INSTANCE = new ClientApi();

    public volatile double avgCameraSpeed;

    public double getAvgCameraSpeed() {
        return avgCameraSpeed;
    }
}
