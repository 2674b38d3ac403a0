// Stand-in for Minecraft's ItemOverrides, not the real one: a model's item overrides; holds none.
package net.minecraft.client.renderer.block.model;

public class ItemOverrides {
    public static final ItemOverrides EMPTY = new ItemOverrides();
}
