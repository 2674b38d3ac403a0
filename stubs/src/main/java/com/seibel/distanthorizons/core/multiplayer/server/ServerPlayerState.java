// Stand-in for Distant Horizons' ServerPlayerState, not the real one: a connected player's state.
package com.seibel.distanthorizons.core.multiplayer.server;

public class ServerPlayerState {
}
