// Stand-in for Mojang's RenderSystem, not the real one: keeps the last clear color; draws nothing.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;

public final class RenderSystem {
    public static final float[] CLEAR_COLOR = new float[4];

    private RenderSystem() {
    }

    public static void clearColor(float red, float green, float blue, float alpha) {
        CLEAR_COLOR[0] = red;
        CLEAR_COLOR[1] = green;
        CLEAR_COLOR[2] = blue;
        CLEAR_COLOR[3] = alpha;
    }

    /**
     * Empty here, while Minecraft's RenderSystem throws when called off the render thread.
     */
    public static void assertOnRenderThread() {
    }

    public static void setShader(Supplier<ShaderInstance> shader) {
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
    }

    public static void setShaderTexture(int unit, int texture) {
    }

    public static void bindTexture(int texture) {
    }

    public static void enableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    public static void depthMask(boolean mask) {
    }
}
