// Stand-in for Distant Horizons' SharedApi, not the real one: holds the current DH world.
package com.seibel.distanthorizons.core.api.internal;

import java.util.ArrayList;
import java.util.List;

import com.seibel.distanthorizons.core.wrapperInterfaces.chunk.IChunkWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;
import com.seibel.distanthorizons.core.world.AbstractDhWorld;
import com.seibel.distanthorizons.core.world.IDhServerWorld;

public class SharedApi {
    public static final SharedApi INSTANCE = new SharedApi();

    public final List<IChunkWrapper> chunkUpdates = new ArrayList<>();
    public static AbstractDhWorld currentWorld;

    public static AbstractDhWorld getAbstractDhWorld() {
        return currentWorld;
    }

    public static IDhServerWorld tryGetDhServerWorld() {
        return currentWorld instanceof IDhServerWorld serverWorld ? serverWorld : null;
    }

    public void applyChunkUpdate(IChunkWrapper chunkWrapper, ILevelWrapper levelWrapper, boolean waitForLoadedWorld) {
        chunkUpdates.add(chunkWrapper);
    }
}
