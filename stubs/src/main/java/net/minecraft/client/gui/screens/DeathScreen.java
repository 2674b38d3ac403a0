// Stand-in for Minecraft's DeathScreen, not the real one: the screen, with no content.
package net.minecraft.client.gui.screens;

public class DeathScreen extends Screen {
}
