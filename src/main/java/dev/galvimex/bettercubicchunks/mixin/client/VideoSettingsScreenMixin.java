package dev.galvimex.bettercubicchunks.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.galvimex.bettercubicchunks.client.VerticalDistanceOption;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Exposes the cubic vertical view distance in the vanilla video settings screen, see
 * {@link VerticalDistanceOption}.
 */
@Mixin(VideoSettingsScreen.class)
public abstract class VideoSettingsScreenMixin {

    @ModifyReturnValue(method = "options", at = @At("RETURN"))
    private static OptionInstance<?>[] bcc$addVerticalDistance(OptionInstance<?>[] options) {
        // inserted after the first two options
        int at = Math.min(2, options.length);
        // The new array is one longer. If fewer than two options exist, the new option goes at the
        // end.
        OptionInstance<?>[] result = new OptionInstance[options.length + 1];
        System.arraycopy(options, 0, result, 0, at);
        result[at] = VerticalDistanceOption.vanillaOption();
        // The rest is shifted right by one. For five options the result is 0, 1, new, 2, 3, 4.
        System.arraycopy(options, at, result, at + 1, options.length - at);
        return result;
    }
}
