// Stand-in for Minecraft's Options, not the real one: the client settings the mod reads.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public class Options {
    public boolean pauseOnLostFocus = true;
    public boolean hideGui;
    public int renderDistance = 12;
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public int getEffectiveRenderDistance() {
        return renderDistance;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    public static Component genericValueLabel(Component caption, Component value) {
        return Component.translatable("options.generic_value", caption, value);
    }
}
