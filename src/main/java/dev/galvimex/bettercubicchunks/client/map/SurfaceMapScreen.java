package dev.galvimex.bettercubicchunks.client.map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * The full-screen surface map. It pans and zooms; zooming in to the minimap's scale hands back to the
 * minimap.
 *
 * <p>The screen holds no map of its own. It reads and draws {@link SurfaceMap#current()} every frame and
 * closes when there is none.
 */
public final class SurfaceMapScreen extends Screen {

    private static final int BACKGROUND = 0xFF0B0E14;

    /** One scroll step zooms by this factor. */
    private static final double ZOOM_STEP = 1.25D;

    /** Hands the screen back to the minimap, centred at the given world coordinates. */
    @FunctionalInterface
    public interface Return {
        void to(double centerX, double centerZ);
    }

    private final Return back;

    /** The minimap's scale: zooming in to it hands back to the minimap, and the screen is never drawn closer. */
    private final double returnScale;

    /**
     * Block coordinates of the point shown at the middle of the screen.
     */
    private double centerX;
    private double centerZ;

    /** Window pixels per block. */
    private double scale;

    public SurfaceMapScreen(double centerX, double centerZ, double scale, double returnScale, Return back) {
        super(Component.translatable("bettercubicchunks.worldmap.title"));

        this.centerX = centerX;
        this.centerZ = centerZ;
        this.scale = scale;
        this.returnScale = returnScale;
        this.back = back;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, this.width, this.height, BACKGROUND);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        @Nullable SurfaceMap map = SurfaceMap.current();

        if (map == null) {
            // onClose hands back to the minimap, centred where this screen was looking.
            this.onClose();

            return;
        }

        this.renderBackground(graphics, mouseX, mouseY, partialTick);
        // Flushes the buffered background fill before the map draws with its own pose.
        graphics.flush();

        // The map's extent can change while the screen is open, so the scale and centre are checked again.
        this.scale = Math.max(this.scale, this.widest(map));
        this.clampCenter(map);
        // Runs after the clamp, so once fully zoomed out the world's middle takes precedence over
        // the clamped centre.
        this.wholeInTheMiddle(map);

        float unit = (float) this.unit();
        Matrix4f pose = new Matrix4f(graphics.pose().last().pose())
                .translate(this.width / 2.0F, this.height / 2.0F, 0.0F)
                .scale(unit, unit, 1.0F);

        // Half the screen's size in blocks. The map is passed 1 / scale, which is blocks per
        // window pixel.
        double halfWidth = this.width / 2.0D / unit;
        double halfHeight = this.height / 2.0D / unit;

        // The pivot is the block the view is centred on; the bounds are the visible screen around it.
        map.draw(pose, this.centerX, this.centerZ,
                this.centerX - halfWidth, this.centerZ - halfHeight,
                this.centerX + halfWidth, this.centerZ + halfHeight,
                1.0D / this.scale, 1.0F, 1.0F);

        // The player: a red dot with a white and a black rim.
        Entity camera = this.minecraft.getCameraEntity();

        if (camera != null) {
            // The player is placed by its offset from the centre in blocks, times GUI pixels per
            // block.
            int x = (int) Math.round(this.width / 2.0D + (camera.getX() - this.centerX) * unit);
            int y = (int) Math.round(this.height / 2.0D + (camera.getZ() - this.centerZ) * unit);

            graphics.fill(x - 3, y - 3, x + 3, y + 3, 0xFF000000);
            graphics.fill(x - 2, y - 2, x + 2, y + 2, 0xFFFFFFFF);
            graphics.fill(x - 1, y - 1, x + 1, y + 1, 0xFFE0302A);
        }

        // Rounds toward negative infinity, so -0.5 shows as -1, not 0.
        long blockX = (long) Math.floor(this.blockX(mouseX));
        long blockZ = (long) Math.floor(this.blockZ(mouseY));

        graphics.drawString(this.font,
                Component.translatable("bettercubicchunks.worldmap.position", blockX, blockZ),
                6, this.height - 14, 0xFFFFFFFF);

        // Shown as at least 1, since 1 / scale rounds to 0 once a block is wider than two pixels.
        Component blocksPerPixel = Component.translatable("bettercubicchunks.worldmap.scale",
                Math.max(1L, Math.round(1.0D / this.scale)));

        graphics.drawString(this.font, blocksPerPixel,
                this.width - 6 - this.font.width(blocksPerPixel), this.height - 14, 0xFFC8CCD4);

        graphics.drawCenteredString(this.font, Component.translatable("bettercubicchunks.worldmap.hint"),
                this.width / 2, 6, 0xFFC8CCD4);
    }

    /**
     * Scroll to zoom, around the block under the pointer — and past the near end, back to the minimap.
     * Returns whether the scroll did anything.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // A horizontal-only scroll is ignored.
        if (scrollY == 0.0D) {
            return false;
        }

        @Nullable SurfaceMap map = SurfaceMap.current();

        if (map == null) {
            return false;
        }

        double underMouseX = this.blockX(mouseX);
        double underMouseZ = this.blockZ(mouseY);
        // One step up multiplies the scale by 1.25 and one step down by 0.8. Fractional scrolls
        // give partial steps.
        double wanted = this.scale * Math.pow(ZOOM_STEP, scrollY);

        // The 0.999 tolerance lets a scale reached by repeated 1.25 steps still count as reaching
        // the minimap's scale.
        if (scrollY > 0.0D && wanted >= this.returnScale * 0.999D) {
            // The pointer's offset from the centre in window pixels, because returnScale is window
            // pixels per block.
            double pixelsX = (mouseX - this.width / 2.0D) * this.minecraft.getWindow().getGuiScale();
            double pixelsZ = (mouseY - this.height / 2.0D) * this.minecraft.getWindow().getGuiScale();

            // Hand back to the minimap so that the block under the pointer stays under it.
            this.back.to(underMouseX - pixelsX / this.returnScale, underMouseZ - pixelsZ / this.returnScale);

            return true;
        }

        // Zoom around the block under the pointer, no further out than fills the screen.
        this.scale = Math.max(wanted, this.widest(map));
        // Re-centres so the block under the pointer stays under it at the new scale.
        this.centerX = underMouseX - (mouseX - this.width / 2.0D) / this.unit();
        this.centerZ = underMouseZ - (mouseY - this.height / 2.0D) / this.unit();
        this.clampCenter(map);

        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Only the left button pans; other drags go to the default handling.
        if (button != 0) {
            return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
        }

        // Dragging right moves the centre west. This is not clamped here; the next render clamps
        // it.
        this.centerX -= dragX / this.unit();
        this.centerZ -= dragY / this.unit();

        return true;
    }

    @Override
    public void onClose() {
        // The minimap returns centred where this screen was looking.
        this.back.to(this.centerX, this.centerZ);
    }

    /** GUI pixels per block, corrected for the GUI scale. */
    private double unit() {
        // Example: a scale of 2 window pixels per block at GUI scale 2 gives 1 GUI pixel per
        // block.
        return this.scale / this.minecraft.getWindow().getGuiScale();
    }

    private double blockX(double mouseX) {
        return this.centerX + (mouseX - this.width / 2.0D) / this.unit();
    }

    private double blockZ(double mouseY) {
        return this.centerZ + (mouseY - this.height / 2.0D) / this.unit();
    }

    /** The furthest-out scale allowed: the one that shows the whole map, capped at the return scale. */
    private double widest(SurfaceMap map) {
        Minecraft minecraft = this.minecraft;
        // Asked with the window size in pixels, because scale is in window pixels per block. NaN
        // means the extent is unknown.
        double whole = map.widestScale(minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight());

        // Without a known extent, allow zooming out to a 64th of the minimap's scale.
        return Double.isNaN(whole) ? this.returnScale / 64.0D : Math.min(whole, this.returnScale);
    }

    /** Centre the whole world once the view is zoomed out to show all of it. */
    private void wholeInTheMiddle(SurfaceMap map) {
        @Nullable int[] extent = map.extent();

        // The tolerance lets a scale equal to the widest one, give or take rounding, still count
        // as fully zoomed out.
        if (extent != null && this.scale <= this.widest(map) * 1.0001D) {
            this.centerX = ((double) extent[0] + extent[2]) / 2.0D;
            this.centerZ = ((double) extent[1] + extent[3]) / 2.0D;
        }
    }

    /** Keep the centre inside the map's extent, so the world cannot be panned out of view. */
    private void clampCenter(SurfaceMap map) {
        @Nullable int[] extent = map.extent();

        if (extent != null) {
            // This clamps the centre only, so up to half a screen beyond the extent can still
            // show.
            this.centerX = Math.max(extent[0], Math.min(extent[2], this.centerX));
            this.centerZ = Math.max(extent[1], Math.min(extent[3], this.centerZ));
        }
    }
}
