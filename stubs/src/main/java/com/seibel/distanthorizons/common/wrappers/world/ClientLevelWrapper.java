// Stand-in for Distant Horizons' ClientLevelWrapper, not the real one: one wrapper per client level, with its DH level and a settable server-side twin.
package com.seibel.distanthorizons.common.wrappers.world;

import java.util.Map;
import java.util.WeakHashMap;

import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiLevelType;
import com.seibel.distanthorizons.core.level.IDhLevel;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IServerLevelWrapper;

import net.minecraft.client.multiplayer.ClientLevel;

public class ClientLevelWrapper implements IClientLevelWrapper {
    private static final Map<ClientLevel, ClientLevelWrapper> WRAPPERS = new WeakHashMap<>();

    private final ClientLevel level;
    private IDhLevel dhLevel;
    public IServerLevelWrapper serverSideWrapper;

    public ClientLevelWrapper(ClientLevel level) {
        this.level = level;
    }

    public static synchronized ClientLevelWrapper getWrapper(ClientLevel level) {
        return WRAPPERS.computeIfAbsent(level, ClientLevelWrapper::new);
    }

    public static IClientLevelWrapper getWrapper(ClientLevel level, boolean bypassLevelKeyManager) {
        return level == null ? null : getWrapper(level);
    }

    public static IClientLevelWrapper getWrapperIfDifferent(IClientLevelWrapper wrapper, ClientLevel level) {
        return wrapper != null && wrapper.getWrappedMcObject() == level ? wrapper : getWrapper(level, false);
    }

    public ClientLevel getLevel() {
        return level;
    }

    @Override
    public EDhApiLevelType getLevelType() {
        return EDhApiLevelType.CLIENT_LEVEL;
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

    /**
     * This stub always answers false, while the real wrapper reads whether the level's dimension
     * type has a ceiling, so a dimension like the Nether reports true there.
     */
    public boolean hasCeiling() {
        return false;
    }

    @Override
    public String getDhIdentifier() {
        return level.dimension().location().toString();
    }

    @Override
    public IServerLevelWrapper tryGetServerSideWrapper() {
        return serverSideWrapper;
    }

    @Override
    public IDhLevel getDhLevel() {
        return dhLevel;
    }

    public void setDhLevel(IDhLevel dhLevel) {
        this.dhLevel = dhLevel;
    }
}
