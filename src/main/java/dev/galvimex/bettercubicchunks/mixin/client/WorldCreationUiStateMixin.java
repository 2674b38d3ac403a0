/*
 * Adjusts world creation for the cubic preset in two places. After the UI state is built, and only
 * when no preset was passed in and the config asks for it, the first normal-list entry whose
 * preset key equals the cubic preset id is selected through setWorldType; with no match the
 * vanilla selection stays. Separately, getPresetEditor keeps any editor vanilla returns and
 * replaces only a null result, and only when the selected world type's preset is the cubic
 * editor's preset.
 */
package dev.galvimex.bettercubicchunks.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.galvimex.bettercubicchunks.client.cube.CubeWorldPresetEditor;
import dev.galvimex.bettercubicchunks.config.BccConfig;
import dev.galvimex.bettercubicchunks.worldgen.CubicWorldgen;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;

import net.minecraft.client.gui.screens.worldselection.PresetEditor;
import net.minecraft.client.gui.screens.worldselection.WorldCreationContext;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(WorldCreationUiState.class)
public abstract class WorldCreationUiStateMixin {

    @Shadow @Final private List<WorldCreationUiState.WorldTypeEntry> normalPresetList;
    @Shadow public abstract void setWorldType(WorldCreationUiState.WorldTypeEntry worldType);

    @Inject(method = "<init>", at = @At("RETURN"))
    private void bcc$preselectCubic(Path savesFolder, WorldCreationContext settings,
                                    Optional<ResourceKey<WorldPreset>> preset, OptionalLong seed,
                                    CallbackInfo ci) {
        // An explicitly requested preset always wins over the cubic default.
        if (preset.isPresent()) return;
        if (!BccConfig.get().worldgen().cubicPresetAsDefault()) return;
        ResourceLocation cubicId = CubicWorldgen.CUBE_WORLD_PRESET;
        for (WorldCreationUiState.WorldTypeEntry type : this.normalPresetList) {
            // Entries with a null preset are skipped before unwrapKey is called on them.
            if (type.preset() == null) continue;
            // Holders without a registry key yield false rather than matching.
            boolean match = type.preset().unwrapKey()
                    .map(key -> key.location().equals(cubicId))
                    .orElse(false);
            if (match) {
                this.setWorldType(type);
                return;
            }
        }
    }

    // When vanilla has no editor for the selected preset and that preset is the cubic one,
    // offer the cubic preset editor instead.
    @ModifyReturnValue(method = "getPresetEditor", at = @At("RETURN"))
    private PresetEditor bcc$cubeWorldEditor(PresetEditor original) {
        if (original != null) return original;
        Holder<WorldPreset> preset = ((WorldCreationUiState) (Object) this).getWorldType().preset();
        // Any other preset with no vanilla editor still gets null.
        if (preset != null && preset.is(CubeWorldPresetEditor.PRESET)) {
            return CubeWorldPresetEditor.INSTANCE;
        }
        return original;
    }
}
