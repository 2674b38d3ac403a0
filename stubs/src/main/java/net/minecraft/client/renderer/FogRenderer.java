// Stand-in for Minecraft's FogRenderer, not the real one: keeps the fog color; computes nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;

public class FogRenderer {
    private static float fogRed;
    private static float fogGreen;
    private static float fogBlue;

    public static void setupColor(Camera activeRenderInfo, float partialTicks, ClientLevel level, int renderDistanceChunks,
            float bossColorModifier) {
        RenderSystem.clearColor(fogRed, fogGreen, fogBlue, 0.0F);
    }
}
