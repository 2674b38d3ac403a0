// Stand-in for Minecraft's GameRenderer, not the real one: holds the main camera and picks what the camera entity looks at (a ray along its view, the level's clip); renders nothing.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public static ShaderInstance getPositionTexShader() {
        return null;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public void pick(float partialTicks) {
        Minecraft minecraft = Minecraft.getInstance();
        Entity entity = minecraft.getCameraEntity();
        if (entity != null && minecraft.level != null && minecraft.player != null) {
            minecraft.hitResult = entity.pick(4.5, partialTicks, false);
        }
    }
}
