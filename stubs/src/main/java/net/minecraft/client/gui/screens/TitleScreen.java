// Stand-in for Minecraft's TitleScreen, not the real one: the title screen, with no content.
package net.minecraft.client.gui.screens;

public class TitleScreen extends Screen {
}
