// Stand-in for Distant Horizons' IDhApiBlockStateWrapper, not the real one: a wrapped block state.
package com.seibel.distanthorizons.api.interfaces.block;

public interface IDhApiBlockStateWrapper {
    String getSerialString();
}
