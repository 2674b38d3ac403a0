// Stand-in for Minecraft's CreateWorldScreen, not the real one: the create-world screen and its settings state; draws nothing.
package net.minecraft.client.gui.screens.worldselection;

import java.nio.file.Path;
import java.util.Optional;
import java.util.OptionalLong;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class CreateWorldScreen extends Screen {
    private final WorldCreationUiState uiState;

    public CreateWorldScreen(WorldCreationContext context) {
        super(Component.translatable("selectWorld.create"));
        this.uiState = new WorldCreationUiState(Path.of("saves"), context, Optional.empty(), OptionalLong.empty());
    }

    public WorldCreationUiState getUiState() {
        return uiState;
    }
}
