// Stand-in for Distant Horizons' ClientApi, not the real one: a settable camera speed; the client level shown gets a DH client level in the single-player world, and each frame DH renders it (its quad tree's retrieval), swapping DH levels when the shown level's wrapper changed.
package com.seibel.distanthorizons.core.api.internal;

import java.util.concurrent.CompletableFuture;

import com.seibel.distanthorizons.common.wrappers.minecraft.MinecraftClientWrapper;
import com.seibel.distanthorizons.core.level.DhClientLevel;
import com.seibel.distanthorizons.core.world.DhClientServerWorld;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

public class ClientApi {
    public static final ClientApi INSTANCE = new ClientApi();

    public volatile double avgCameraSpeed;

    public double getAvgCameraSpeed() {
        return avgCameraSpeed;
    }

    public void clientLevelLoadEvent(IClientLevelWrapper level) {
        MinecraftClientWrapper.INSTANCE.wrappedClientLevel = level;
        if (SharedApi.getAbstractDhWorld() instanceof DhClientServerWorld world) world.getOrLoadLevel(level);
    }

    /** A frame showing {@code shown} (the wrapper DH asked for again, if different) with the camera at x, z. */
    public CompletableFuture<Void> renderLods(IClientLevelWrapper shown, int cameraX, int cameraZ) {
        if (!(SharedApi.getAbstractDhWorld() instanceof DhClientServerWorld world) || shown == null) return null;
        IClientLevelWrapper current = MinecraftClientWrapper.INSTANCE.wrappedClientLevel;
        if (current != null && current != shown) world.unloadLevel(current);
        MinecraftClientWrapper.INSTANCE.wrappedClientLevel = shown;
        return ((DhClientLevel) world.getOrLoadLevel(shown)).render(cameraX, cameraZ);
    }
}
