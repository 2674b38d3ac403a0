// Stand-in for Minecraft's DataLayerStorageMap, not the real one: a light storage's section map; holds nothing.
package net.minecraft.world.level.lighting;

public abstract class DataLayerStorageMap<M extends DataLayerStorageMap<M>> {
}
