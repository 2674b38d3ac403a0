// Stand-in for the Fabric loader itself, not the real one: holds what a stand-in run started with.
package net.fabricmc.loader.impl;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

/**
 * Holds a run's game folder, side and mod ids, always adding four fixed ids; getEntrypoints builds
 * each listed class by reflection with its no-argument constructor.
 */
public final class FabricLoaderImpl implements FabricLoader {
    private static volatile FabricLoaderImpl running;

    private final Path gameDir;
    private final EnvType env;
    private final Set<String> mods;
    private Map<String, List<String>> entrypoints = Map.of();
    private ClassLoader gameLoader;

    private FabricLoaderImpl(Path gameDir, EnvType env, Collection<String> mods) {
        this.gameDir = gameDir;
        this.env = env;
        this.mods = new HashSet<>(mods);
        this.mods.add("minecraft");
        this.mods.add("fabricloader");
        this.mods.add("fabric-api");
        this.mods.add("bettercubicchunks");
    }

    /** Makes Fabric the running loader, with the game folder and the ids of the other mods present. */
    public static FabricLoaderImpl launch(Path gameDir, EnvType env, Collection<String> mods) {
        return running = new FabricLoaderImpl(gameDir, env, mods);
    }

    public static FabricLoaderImpl running() {
        return running;
    }

    /** The entrypoint classes by key (fabric.mod.json "entrypoints"), made through the game's class loader. */
    public void setEntrypoints(Map<String, List<String>> entrypoints, ClassLoader gameLoader) {
        this.entrypoints = entrypoints;
        this.gameLoader = gameLoader;
    }

    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (String name : entrypoints.getOrDefault(key, List.of())) {
            try {
                out.add(type.cast(Class.forName(name, true, gameLoader).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not create the " + key + " entrypoint " + name, e);
            }
        }
        return out;
    }

    @Override public boolean isModLoaded(String id) { return mods.contains(id); }
    @Override public Optional<ModContainer> getModContainer(String id) { return mods.contains(id) ? Optional.of(new Container(id)) : Optional.empty(); }
    @Override public boolean isDevelopmentEnvironment() { return Boolean.getBoolean("fabric.development"); }
    /**
     * Unlike Fabric Loader, this does not create the config folder.
     */
    @Override public Path getConfigDir() { return gameDir.resolve("config"); }
    @Override public EnvType getEnvironmentType() { return env; }

    private record Container(String id) implements ModContainer {
    }
}
