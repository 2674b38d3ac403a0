// Stand-in for JourneyMap's Fullscreen, not the real one: the full-screen map; renders its map renderer, zooms out by halves down to a zoom of 1, moves its centre.
package journeymap.client.ui.fullscreen;

import journeymap.client.render.map.MapRenderer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

public class Fullscreen extends Screen {
    private final MapRenderer gridRenderer = new MapRenderer();

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        gridRenderer.render(graphics, null, 0, 0, 1.0F, false);
    }

    public void zoomOut() {
        if (gridRenderer.getZoom() > 1) gridRenderer.setZoom(gridRenderer.getZoom() / 2);
    }

    public void moveCanvas(double deltaBlockX, double deltaBlockZ) {
        gridRenderer.moveCenter(deltaBlockX, deltaBlockZ);
    }
}
