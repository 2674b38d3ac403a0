// Stand-in for Blaze3D's VertexFormat, not the real one: a vertex layout, by name only.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public enum Mode {
        LINES,
        LINE_STRIP,
        TRIANGLES,
        QUADS
    }
}
