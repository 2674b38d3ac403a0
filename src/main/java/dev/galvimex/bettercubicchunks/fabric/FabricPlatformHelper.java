/*
 * Answers the platform questions for Fabric by asking the Fabric loader instance, fetched once
 * when the helper is made, about mod presence, development mode, the config folder and the running
 * side.
 */
package dev.galvimex.bettercubicchunks.fabric;

import dev.galvimex.bettercubicchunks.platform.IPlatformHelper;

import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;

public final class FabricPlatformHelper implements IPlatformHelper {

    private final FabricLoader loader = FabricLoader.getInstance();

    @Override
    public String getPlatformName() {
        return "Fabric";
    }

    @Override
    public boolean isModLoaded(String modId) {
        return loader.isModLoaded(modId);
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return loader.isDevelopmentEnvironment();
    }

    @Override
    public Path getConfigDirectory() {
        return loader.getConfigDir();
    }

    @Override
    public boolean isClient() {
        // Tells the physical side the game started as, client or dedicated server, not whether
        // some level is client-side.
        return loader.getEnvironmentType() == EnvType.CLIENT;
    }
}
