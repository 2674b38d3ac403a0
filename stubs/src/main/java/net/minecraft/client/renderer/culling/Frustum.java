// Stand-in for Minecraft's Frustum, not the real one: the view volume; culls nothing.
package net.minecraft.client.renderer.culling;

public class Frustum {
}
