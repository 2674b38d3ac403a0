// Stand-in for Minecraft's BackupConfirmScreen, not the real one: the screen, with no content.
package net.minecraft.client.gui.screens;

public class BackupConfirmScreen extends Screen {
}
