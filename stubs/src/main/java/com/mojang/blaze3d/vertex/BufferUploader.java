// Stand-in for Blaze3D's BufferUploader, not the real one: draws nothing.
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private BufferUploader() {
    }

    public static void drawWithShader(MeshData mesh) {
    }
}
