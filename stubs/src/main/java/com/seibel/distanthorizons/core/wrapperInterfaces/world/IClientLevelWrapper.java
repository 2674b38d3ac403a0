// Stand-in for Distant Horizons' IClientLevelWrapper, not the real one: a client level wrapper.
package com.seibel.distanthorizons.core.wrapperInterfaces.world;

public interface IClientLevelWrapper extends ILevelWrapper {
    String getDhIdentifier();

    IServerLevelWrapper tryGetServerSideWrapper();

    boolean hasCeiling();
}
