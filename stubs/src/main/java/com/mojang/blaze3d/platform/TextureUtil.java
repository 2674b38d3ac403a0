// Stand-in for Blaze3D's TextureUtil, not the real one: hands out texture ids; no GL.
package com.mojang.blaze3d.platform;

import java.util.concurrent.atomic.AtomicInteger;

public final class TextureUtil {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private TextureUtil() {
    }

    public static int generateTextureId() {
        return NEXT_ID.getAndIncrement();
    }

    public static void prepareImage(int texture, int width, int height) {
    }

    public static void releaseTextureId(int texture) {
    }
}
