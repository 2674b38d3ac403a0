// Stand-in for Blaze3D's NativeImage, not the real one: an RGBA picture held in an int array; uploads nothing.
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixelRGBA(int x, int y) {
        return pixels[y * width + x];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        pixels[y * width + x] = abgr;
    }

    public void upload(int level, int xOffset, int yOffset, int unpackSkipPixels, int unpackSkipRows, int width, int height,
            boolean blur, boolean clamp, boolean mipmap, boolean autoClose) {
    }

    /**
     * Frees nothing here, unlike the real NativeImage, whose close releases its native pixel
     * memory.
     */
    @Override
    public void close() {
    }
}
