// Stand-in for Distant Horizons' IDhLevel, not the real one: a DH level.
package com.seibel.distanthorizons.core.level;

public interface IDhLevel {
}
