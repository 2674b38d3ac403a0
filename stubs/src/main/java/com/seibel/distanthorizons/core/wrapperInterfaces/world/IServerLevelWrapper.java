// Stand-in for Distant Horizons' IServerLevelWrapper, not the real one: a server level wrapper.
package com.seibel.distanthorizons.core.wrapperInterfaces.world;

public interface IServerLevelWrapper extends ILevelWrapper {
}
