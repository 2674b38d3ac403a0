// Stand-in for Minecraft's GuiEventListener, not the real one: an element of a screen.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
}
