// Stand-in for Distant Horizons' IServerKeyedClientLevel, not the real one: a client level keyed by its server.
package com.seibel.distanthorizons.core.level;

public interface IServerKeyedClientLevel {
    String getServerKey();

    String getServerLevelKey();
}
