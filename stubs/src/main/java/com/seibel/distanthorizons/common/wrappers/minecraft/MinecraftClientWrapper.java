// Stand-in for Distant Horizons' MinecraftClientWrapper, not the real one: a settable current client level wrapper.
package com.seibel.distanthorizons.common.wrappers.minecraft;

import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

public class MinecraftClientWrapper {
    public static final MinecraftClientWrapper INSTANCE = new MinecraftClientWrapper();

    public IClientLevelWrapper wrappedClientLevel;

    public IClientLevelWrapper getWrappedClientLevel() {
        return wrappedClientLevel;
    }
}
