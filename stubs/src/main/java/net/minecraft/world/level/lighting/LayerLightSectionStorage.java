// Stand-in for Minecraft's LayerLightSectionStorage, not the real one: a light engine's section storage; holds nothing.
package net.minecraft.world.level.lighting;

public abstract class LayerLightSectionStorage<M extends DataLayerStorageMap<M>> {
}
