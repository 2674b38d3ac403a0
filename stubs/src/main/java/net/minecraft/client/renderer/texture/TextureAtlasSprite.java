// Stand-in for Minecraft's TextureAtlasSprite, not the real one: a texture in an atlas, by name only.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
}
