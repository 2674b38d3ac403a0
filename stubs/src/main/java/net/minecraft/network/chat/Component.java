// Stand-in for Minecraft's Component, not the real one: a piece of display text.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    default ComponentContents getContents() {
        return null;
    }

    static Component literal(String text) {
        return () -> text;
    }
}
