// Stand-in for Distant Horizons' ServerLevelWrapper, not the real one: one wrapper per server level, with its DH level.
package com.seibel.distanthorizons.common.wrappers.world;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;

import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiLevelType;
import com.seibel.distanthorizons.core.level.IDhLevel;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IServerLevelWrapper;

import net.minecraft.server.level.ServerLevel;

public class ServerLevelWrapper implements IServerLevelWrapper {
    private static final Map<ServerLevel, ServerLevelWrapper> WRAPPERS = new WeakHashMap<>();

    private final ServerLevel level;
    private IDhLevel dhLevel;

    public ServerLevelWrapper(ServerLevel level) {
        this.level = level;
    }

    public static synchronized ServerLevelWrapper getWrapper(ServerLevel level) {
        return WRAPPERS.computeIfAbsent(level, ServerLevelWrapper::new);
    }

    public ServerLevel getLevel() {
        return level;
    }

    @Override
    public EDhApiLevelType getLevelType() {
        return EDhApiLevelType.SERVER_LEVEL;
    }

    @Override
    public Object getWrappedMcObject() {
        return level;
    }

    @Override
    public int getMinHeight() {
        return level.getMinBuildHeight();
    }

    @Override
    public int getMaxHeight() {
        return level.getMaxBuildHeight();
    }

    public String getDhIdentifier() {
        return level.dimension().location().toString();
    }

    public String getKeyedLevelDimensionName() {
        return getDhIdentifier();
    }

    /**
     * This stub builds a relative path from the dimension's namespace and path, while the real
     * wrapper returns the level's save folder on disk.
     */
    public File getMcSaveFolder() {
        return new File(level.dimension().location().getNamespace(), level.dimension().location().getPath());
    }

    @Override
    public IDhLevel getDhLevel() {
        return dhLevel;
    }

    public void setDhLevel(IDhLevel dhLevel) {
        this.dhLevel = dhLevel;
    }
}
