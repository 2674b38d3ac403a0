// Stand-in for Xaero's World Map's GuiMap, not the real one: the map screen; its camera, its scale (window pixels per block) within the zoom-out limit (1/512, 1/16 in cave mode), the borders and regions (512 blocks) in view; draws nothing.
package xaero.map.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

import xaero.map.MapProcessor;

public class GuiMap extends Screen {
    private final MapProcessor mapProcessor;
    private double cameraX;
    private double cameraZ;
    private double scale = 1.0;

    public GuiMap(MapProcessor mapProcessor, double cameraX, double cameraZ) {
        this.mapProcessor = mapProcessor;
        this.cameraX = cameraX;
        this.cameraZ = cameraZ;
    }

    public double getScale() {
        return scale;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        scale *= Math.pow(1.2, scrollY);
        applyZoomLimits();
        return true;
    }

    private void applyZoomLimits() {
        double widest = mapProcessor.caveMode ? 0.0625 : 0.001953125;
        if (scale < widest) scale = widest;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        int flooredCameraX = (int) Math.floor(cameraX);
        int flooredCameraZ = (int) Math.floor(cameraZ);
        double halfWidth = minecraft.getWindow().getWidth() / 2.0 / scale;
        double halfHeight = minecraft.getWindow().getHeight() / 2.0 / scale;
        double leftBorder = cameraX - halfWidth;
        double rightBorder = cameraX + halfWidth;
        double topBorder = cameraZ - halfHeight;
        double bottomBorder = cameraZ + halfHeight;
        int minRegX = (int) Math.floor(leftBorder) >> 9;
        int maxRegX = (int) Math.floor(rightBorder) >> 9;
        int minRegZ = (int) Math.floor(topBorder) >> 9;
        int maxRegZ = (int) Math.floor(bottomBorder) >> 9;
        float brightness = mapProcessor.getBrightness();
        // Xaero draws each region in view here, at the brightness, around the floored camera; the stand-in draws nothing.
        for (int regX = minRegX; regX <= maxRegX; regX++) {
            for (int regZ = minRegZ; regZ <= maxRegZ; regZ++) {
            }
        }
    }
}
