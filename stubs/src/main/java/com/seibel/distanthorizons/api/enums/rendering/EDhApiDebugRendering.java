// Stand-in for Distant Horizons' EDhApiDebugRendering, not the real one: the debug colouring modes.
package com.seibel.distanthorizons.api.enums.rendering;

public enum EDhApiDebugRendering {
    OFF,
    SHOW_DETAIL
}
