// Stand-in for Fabric Loader's ModContainer, not the real one: one loaded mod.
package net.fabricmc.loader.api;

public interface ModContainer {
}
