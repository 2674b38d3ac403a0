// Stand-in for Minecraft's ItemTransforms, not the real one: how a model is held and shown; holds none.
package net.minecraft.client.renderer.block.model;

public class ItemTransforms {
}
