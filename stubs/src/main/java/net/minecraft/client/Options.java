// Stand-in for Minecraft's Options, not the real one: the client settings the mod reads, and the render distance.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

/**
 * Keeps the render distance, 2 to 32 chunks from 12; its change callback does nothing, unlike
 * Minecraft's renderer refresh.
 */
public class Options {
    public boolean pauseOnLostFocus = true;
    public boolean hideGui;
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("options.renderDistance", value -> null,
            (caption, value) -> genericValueLabel(caption, Component.translatable("options.chunks", value)),
            new OptionInstance.IntRange(2, 32, false), 12, value -> {
            });
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    public int getEffectiveRenderDistance() {
        return renderDistance.get();
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    public static Component genericValueLabel(Component caption, Component value) {
        return Component.translatable("options.generic_value", caption, value);
    }
}
