package dev.galvimex.bettercubicchunks.client.cube;

import dev.galvimex.bettercubicchunks.cube.CubeWorldSettings;
import dev.galvimex.bettercubicchunks.worldgen.CubicWorldgen;
import dev.galvimex.bettercubicchunks.worldgen.cube.CubeWorldGenerator;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.PresetEditor;
import net.minecraft.client.gui.screens.worldselection.WorldCreationContext;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

/**
 * Preset editor for the cube world preset: opens {@link CubeWorldCustomizeScreen}, where the {@link CubeWorldSettings} can be picked before the world is
 * created.
 *
 * <p>The editor swaps the selected {@link CubeWorldGenerator} for one built with the chosen settings through the screen state's {@code updateDimensions}.
 */
public final class CubeWorldPresetEditor implements PresetEditor {
    /**
     * The world preset this editor is tied to.
     */
    public static final ResourceKey<WorldPreset> PRESET = ResourceKey.create(Registries.WORLD_PRESET, CubicWorldgen.CUBE_WORLD_PRESET);

    public static final CubeWorldPresetEditor INSTANCE = new CubeWorldPresetEditor();

    private CubeWorldPresetEditor() {
    }

    @Override
    public Screen createEditScreen(CreateWorldScreen lastScreen, WorldCreationContext context) {
        ChunkGenerator current = context.selectedDimensions().overworld();
        // When the overworld generator is not a cube generator, the screen opens on the default
        // settings.
        CubeWorldSettings settings = current instanceof CubeWorldGenerator cube ? cube.settings() : CubeWorldSettings.defaults();
        // The update runs on the dimensions held by the create-world screen when Done is pressed,
        // not on those captured here.
        return new CubeWorldCustomizeScreen(lastScreen, settings, changed -> lastScreen.getUiState().updateDimensions((RegistryAccess.Frozen registries, WorldDimensions dimensions) -> {
            ChunkGenerator overworld = dimensions.overworld();
            if (overworld instanceof CubeWorldGenerator cube) {
                return dimensions.replaceOverworldGenerator(registries, cube.withSettings(changed));
            }
            // A non-cube overworld is left as it is, so the chosen settings are not applied.
            return dimensions;
        }));
    }
}
