// Stand-in for Fabric Loader's FabricLoader, not the real one: the instance is the stand-in
// loader that a run started (FabricLoaderImpl.launch); without one, Fabric is not present.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.impl.FabricLoaderImpl;

public interface FabricLoader {

    static FabricLoader getInstance() {
        FabricLoaderImpl running = FabricLoaderImpl.running();
        if (running == null) throw new IllegalStateException("Fabric Loader is not running");
        return running;
    }

    boolean isModLoaded(String id);

    Optional<ModContainer> getModContainer(String id);

    boolean isDevelopmentEnvironment();

    Path getConfigDir();

    EnvType getEnvironmentType();
}
