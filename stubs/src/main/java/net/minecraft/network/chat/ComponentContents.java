// Stand-in for Minecraft's ComponentContents, not the real one: what a piece of text is made of.
package net.minecraft.network.chat;

public interface ComponentContents {
}
