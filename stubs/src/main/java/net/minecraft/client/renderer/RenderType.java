// Stand-in for Minecraft's RenderType, not the real one: a named way of drawing; draws nothing.
package net.minecraft.client.renderer;

public class RenderType {
    private final String name;

    protected RenderType(String name) {
        this.name = name;
    }

    public static RenderType debugLineStrip(double width) {
        return new RenderType("debug_line_strip " + width);
    }

    @Override
    public String toString() {
        return name;
    }
}
