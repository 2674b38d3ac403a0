// Stand-in for Minecraft's Screen, not the real one: a screen and the elements on it; draws nothing.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.events.GuiEventListener;

public class Screen {
    private final List<GuiEventListener> children = new ArrayList<>();

    public List<? extends GuiEventListener> children() {
        return children;
    }
}
