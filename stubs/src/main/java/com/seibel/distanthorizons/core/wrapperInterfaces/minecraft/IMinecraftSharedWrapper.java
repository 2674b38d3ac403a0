// Stand-in for Distant Horizons' IMinecraftSharedWrapper, not the real one: the game shared by client and server.
package com.seibel.distanthorizons.core.wrapperInterfaces.minecraft;

public interface IMinecraftSharedWrapper {
    boolean isServerThreadHealthy();
}
