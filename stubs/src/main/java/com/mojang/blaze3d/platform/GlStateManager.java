// Stand-in for Blaze3D's GlStateManager, not the real one: no GL.
package com.mojang.blaze3d.platform;

public final class GlStateManager {
    private GlStateManager() {
    }

    public static void _texParameter(int target, int name, int value) {
    }
}
