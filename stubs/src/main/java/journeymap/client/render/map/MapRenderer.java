// Stand-in for JourneyMap's MapRenderer, not the real one: the map's zoom (pixels per 512 blocks) and centre; draws nothing.
package journeymap.client.render.map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;

public class MapRenderer {
    protected int zoom = 512;
    protected double centerBlockX;
    protected double centerBlockZ;

    public int getZoom() {
        return zoom;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    public void moveCenter(double deltaBlockX, double deltaBlockZ) {
        centerBlockX += deltaBlockX;
        centerBlockZ += deltaBlockZ;
    }

    public void render(GuiGraphics graphics, MultiBufferSource.BufferSource buffers, double offsetX, double offsetZ,
            float alpha, boolean showGrid) {
    }
}
