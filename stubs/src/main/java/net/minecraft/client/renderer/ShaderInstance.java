// Stand-in for Minecraft's ShaderInstance, not the real one: a shader program, by name only.
package net.minecraft.client.renderer;

public class ShaderInstance {
}
