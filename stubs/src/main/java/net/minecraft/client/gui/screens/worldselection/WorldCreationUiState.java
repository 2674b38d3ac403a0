// Stand-in for Minecraft's WorldCreationUiState, not the real one: the create-world screen's settings and world type.
package net.minecraft.client.gui.screens.worldselection;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

public class WorldCreationUiState {
    private final List<WorldTypeEntry> normalPresetList = new ArrayList<>();
    private WorldCreationContext settings;
    private WorldTypeEntry worldType = new WorldTypeEntry(null);

    public WorldCreationUiState(Path savesFolder, WorldCreationContext settings, Optional<ResourceKey<WorldPreset>> preset, OptionalLong seed) {
        this.settings = settings;
    }

    public WorldCreationContext getSettings() {
        return settings;
    }

    public void setSettings(WorldCreationContext settings) {
        this.settings = settings;
    }

    public void updateDimensions(WorldCreationContext.DimensionsUpdater updater) {
        setSettings(settings.withDimensions(updater));
    }

    public WorldTypeEntry getWorldType() {
        return worldType;
    }

    public void setWorldType(WorldTypeEntry worldType) {
        this.worldType = worldType;
    }

    /**
     * Always null here; Minecraft returns the editor for the chosen world type's preset, when it
     * has one.
     */
    public PresetEditor getPresetEditor() {
        return null;
    }

    public record WorldTypeEntry(Holder<WorldPreset> preset) {
    }
}
