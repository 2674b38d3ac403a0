// Stand-in for Distant Horizons' DhApi, not the real one: settable holders of the API parts.
package com.seibel.distanthorizons.api;

import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfig;
import com.seibel.distanthorizons.api.interfaces.factories.IDhApiWrapperFactory;
import com.seibel.distanthorizons.api.methods.events.DhApiEventInjector;
import com.seibel.distanthorizons.api.methods.override.DhApiWorldGenOverrides;

public final class DhApi {
    public static DhApiEventInjector events = new DhApiEventInjector();
    public static DhApiWorldGenOverrides worldGenOverrides = new DhApiWorldGenOverrides();

    private DhApi() {}

    public static final class Delayed {
        public static IDhApiConfig configs;
        public static IDhApiWrapperFactory wrapperFactory;

        private Delayed() {}
    }
}
