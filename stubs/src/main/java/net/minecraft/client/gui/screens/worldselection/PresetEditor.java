// Stand-in for Minecraft's PresetEditor, not the real one: opens the screen that edits a world preset.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.screens.Screen;

public interface PresetEditor {
    Screen createEditScreen(CreateWorldScreen lastScreen, WorldCreationContext context);
}
