// Stand-in for Minecraft's ResourceManagerReloadListener, not the real one: reloads from the resource manager in one step.
package net.minecraft.server.packs.resources;

public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager resourceManager);
}
