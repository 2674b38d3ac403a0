// Stand-in for Distant Horizons' IDhApiBiomeWrapper, not the real one: a wrapped biome.
package com.seibel.distanthorizons.api.interfaces.block;

public interface IDhApiBiomeWrapper {
}
