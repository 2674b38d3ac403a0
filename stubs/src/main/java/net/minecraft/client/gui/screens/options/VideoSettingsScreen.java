// Stand-in for Minecraft's VideoSettingsScreen, not the real one: the video settings screen and its option widgets (of the vanilla options only the render distance is held); draws nothing.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class VideoSettingsScreen extends Screen {
    protected final Screen lastScreen;
    protected final Options options;

    public VideoSettingsScreen(Screen lastScreen, Minecraft minecraft, Options options) {
        super(Component.translatable("options.videoTitle"));
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override
    protected void init() {
        for (OptionInstance<?> option : options(options)) addRenderableWidget(option.createButton(options, width / 2 - 155, 32 + 25 * children().size(), 310));
    }

    private static OptionInstance<?>[] options(Options options) {
        return new OptionInstance<?>[] {options.renderDistance()};
    }
}
