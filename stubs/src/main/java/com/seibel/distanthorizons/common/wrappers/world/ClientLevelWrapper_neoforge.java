// Stand-in for Distant Horizons' NeoForge ClientLevelWrapper, not the real one: one wrapper per client level, with its DH level.
package com.seibel.distanthorizons.common.wrappers.world;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.multiplayer.ClientLevel;

public class ClientLevelWrapper_neoforge extends ClientLevelWrapper {
    private static final Map<ClientLevel, ClientLevelWrapper_neoforge> WRAPPERS = new WeakHashMap<>();

    public ClientLevelWrapper_neoforge(ClientLevel level) {
        super(level);
    }

    public static synchronized ClientLevelWrapper_neoforge getWrapper(ClientLevel level) {
        return WRAPPERS.computeIfAbsent(level, ClientLevelWrapper_neoforge::new);
    }
}
