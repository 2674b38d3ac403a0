// Stand-in for Minecraft's PackType, not the real one: the kinds of resource packs.
package net.minecraft.server.packs;

public enum PackType {
    SERVER_DATA
}
