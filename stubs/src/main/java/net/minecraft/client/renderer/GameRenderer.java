// Stand-in for Minecraft's GameRenderer, not the real one: holds the main camera; renders nothing.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public static ShaderInstance getPositionTexShader() {
        return null;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }
}
