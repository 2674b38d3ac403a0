// Stand-in for Minecraft's Pack, not the real one: only where a pack goes in the list.
package net.minecraft.server.packs.repository;

public class Pack {
    public enum Position {
        TOP
    }
}
