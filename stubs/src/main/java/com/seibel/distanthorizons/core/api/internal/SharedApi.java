// Stand-in for Distant Horizons' SharedApi, not the real one: holds the current DH world.
package com.seibel.distanthorizons.core.api.internal;

import com.seibel.distanthorizons.core.world.AbstractDhWorld;
import com.seibel.distanthorizons.core.world.IDhServerWorld;

public class SharedApi {
    public static AbstractDhWorld currentWorld;

    public static AbstractDhWorld getAbstractDhWorld() {
        return currentWorld;
    }

    public static IDhServerWorld tryGetDhServerWorld() {
        return currentWorld instanceof IDhServerWorld serverWorld ? serverWorld : null;
    }
}
