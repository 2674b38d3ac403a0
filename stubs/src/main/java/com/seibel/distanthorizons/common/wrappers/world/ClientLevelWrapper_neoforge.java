// Stand-in for Distant Horizons' NeoForge ClientLevelWrapper, not the real one: one wrapper per client level, with its DH level.
package com.seibel.distanthorizons.common.wrappers.world;

import java.util.Map;
import java.util.WeakHashMap;

import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

import net.minecraft.client.multiplayer.ClientLevel;

public class ClientLevelWrapper_neoforge extends ClientLevelWrapper {
    private static final Map<ClientLevel, ClientLevelWrapper_neoforge> WRAPPERS = new WeakHashMap<>();

    // Its own level and height methods: the NeoForge mixins shadow and inject into this class itself.
    private final ClientLevel level;

    public ClientLevelWrapper_neoforge(ClientLevel level) {
        super(level);
        this.level = level;
    }

    public static synchronized ClientLevelWrapper_neoforge getWrapper(ClientLevel level) {
        return WRAPPERS.computeIfAbsent(level, ClientLevelWrapper_neoforge::new);
    }

    public static IClientLevelWrapper getWrapper(ClientLevel level, boolean bypassLevelKeyManager) {
        return level == null ? null : getWrapper(level);
    }

    public static IClientLevelWrapper getWrapperIfDifferent(IClientLevelWrapper wrapper, ClientLevel level) {
        return wrapper != null && wrapper.getWrappedMcObject() == level ? wrapper : getWrapper(level, false);
    }

    @Override
    public int getMinHeight() {
        return level.getMinBuildHeight();
    }

    @Override
    public int getMaxHeight() {
        return level.getMaxBuildHeight();
    }

    @Override
    public boolean hasCeiling() {
        return false;
    }
}
