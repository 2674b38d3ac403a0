// Stand-in for Fabric Loader's ModInitializer, not the real one: a mod's common entrypoint.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
