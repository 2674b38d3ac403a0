// Stand-in for Fabric API's SimpleSynchronousResourceReloadListener, not the real one: an id'd listener run on each resource reload.
package net.fabricmc.fabric.api.resource;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public interface SimpleSynchronousResourceReloadListener {
    ResourceLocation getFabricId();

    void onResourceManagerReload(ResourceManager manager);
}
