// Stand-in for Distant Horizons' NeoForge ServerLevelWrapper, not the real one: one wrapper per server level, with its DH level.
package com.seibel.distanthorizons.common.wrappers.world;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

public class ServerLevelWrapper_neoforge extends ServerLevelWrapper {
    private static final Map<ServerLevel, ServerLevelWrapper_neoforge> WRAPPERS = new WeakHashMap<>();

    // Its own level and height methods: the NeoForge mixins shadow and inject into this class itself.
    private final ServerLevel level;

    public ServerLevelWrapper_neoforge(ServerLevel level) {
        super(level);
        this.level = level;
    }

    public static synchronized ServerLevelWrapper_neoforge getWrapper(ServerLevel level) {
        return WRAPPERS.computeIfAbsent(level, ServerLevelWrapper_neoforge::new);
    }

    @Override
    public int getMinHeight() {
        return level.getMinBuildHeight();
    }

    @Override
    public int getMaxHeight() {
        return level.getMaxBuildHeight();
    }
}
