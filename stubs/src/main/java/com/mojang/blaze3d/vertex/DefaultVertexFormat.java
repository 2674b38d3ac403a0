// Stand-in for Blaze3D's DefaultVertexFormat, not the real one: the vertex layouts in use.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat POSITION_TEX = new VertexFormat();

    private DefaultVertexFormat() {
    }
}
