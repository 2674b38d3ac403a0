// Stand-in for Distant Horizons' IServerPlayerWrapper, not the real one: a wrapped server player.
package com.seibel.distanthorizons.core.wrapperInterfaces.misc;

public interface IServerPlayerWrapper {
    Object getWrappedMcObject();
}
