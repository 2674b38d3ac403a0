/*
 * Lets the player edit cube-world settings before the world is created. Every widget callback
 * rebuilds the shared `settings` field through one of its with-methods, and both inner sliders
 * read and write that same outer field. Done passes the last value to `onDone` and then returns to
 * `lastScreen`. Cancel and `onClose` return without calling `onDone`. `render` recomputes a
 * summary from the current settings on every frame, so it follows each widget change without any
 * extra wiring.
 */
package dev.galvimex.bettercubicchunks.client.cube;

import dev.galvimex.bettercubicchunks.cube.CubeWorldSettings;
import dev.galvimex.bettercubicchunks.cube.GravityMode;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * The "customize cube world" screen. It edits a copy of {@link CubeWorldSettings} and hands the result back through the {@code onDone} consumer when the
 * player accepts; cancelling leaves the settings untouched.
 */
public final class CubeWorldCustomizeScreen extends Screen {
    private final Screen lastScreen;
    private final Consumer<CubeWorldSettings> onDone;

    /**
     * Reassigned on each widget change and never edited in place; whatever it holds when Done is
     * pressed is what `onDone` receives.
     */
    private CubeWorldSettings settings;
    private SizeSlider sizeSlider;
    private PercentSlider fillSlider;
    private PercentSlider cylinderSlider;
    private CycleButton<GravityMode> gravityButton;

    public CubeWorldCustomizeScreen(Screen lastScreen, CubeWorldSettings settings, Consumer<CubeWorldSettings> onDone) {
        super(Component.translatable("bettercubicchunks.cube.customize.title"));
        this.lastScreen = lastScreen;
        // All widgets take their starting values from the sanitized value, not from the settings
        // the caller passed in.
        this.settings = settings.sanitized();
        this.onDone = onDone;
    }

    @Override
    protected void init() {
        // Sliders are capped at 300 wide and keep a 20-pixel margin on each side of narrow
        // screens. For example, a screen width of 200 gives a width of 160 at x 20.
        int sliderWidth = Math.min(300, this.width - 40);
        int x = (this.width - sliderWidth) / 2;
        int y = 40;

        this.sizeSlider = this.addRenderableWidget(new SizeSlider(x, y, sliderWidth));
        y += 26;

        this.fillSlider = this.addRenderableWidget(new PercentSlider(x, y, sliderWidth,
                "bettercubicchunks.cube.customize.fill", this.settings.fillPercent(), CubeWorldSettings.MIN_FILL, CubeWorldSettings.MAX_FILL,
                value -> this.settings = this.settings.withFillPercent(value)));
        y += 26;

        this.gravityButton = this.addRenderableWidget(CycleButton.<GravityMode>builder(mode -> Component.translatable("bettercubicchunks.cube.customize.gravity." + mode.getSerializedName()))
                .withValues(GravityMode.values())
                .withInitialValue(this.settings.gravity())
                .withTooltip(mode -> Tooltip.create(Component.translatable("bettercubicchunks.cube.customize.gravity." + mode.getSerializedName() + ".tooltip")))
                .create(x, y, sliderWidth, 20, Component.translatable("bettercubicchunks.cube.customize.gravity"), (button, mode) -> {
                    this.settings = this.settings.withGravity(mode);
                    // `cylinderSlider` is assigned after this button is built, but this callback
                    // only runs on a click after `init` has finished, so the field is set by then.
                    // The cylinder percentage only matters under CENTRAL gravity.
                    this.cylinderSlider.active = mode == GravityMode.CENTRAL;
                }));
        y += 26;

        this.cylinderSlider = this.addRenderableWidget(new PercentSlider(x, y, sliderWidth,
                "bettercubicchunks.cube.customize.cylinder", this.settings.gravityCylinderPercent(), 0, 100,
                value -> this.settings = this.settings.withGravityCylinderPercent(value)));
        // The gravity callback fires only when the mode changes, so the starting active state has
        // to be set here.
        this.cylinderSlider.active = this.settings.gravity() == GravityMode.CENTRAL;
        y += 26;

        // Two buttons share one row with a 4-pixel gap. For example, a width of 300 gives 148
        // each, with the second starting at x + 152 and ending at x + 300.
        int halfWidth = sliderWidth / 2 - 2;
        this.addRenderableWidget(CycleButton.onOffBuilder(this.settings.caves())
                .create(x, y, halfWidth, 20, Component.translatable("bettercubicchunks.cube.customize.caves"),
                        (button, on) -> this.settings = this.settings.withCaves(on)));
        this.addRenderableWidget(CycleButton.onOffBuilder(this.settings.trees())
                .create(x + halfWidth + 4, y, halfWidth, 20, Component.translatable("bettercubicchunks.cube.customize.trees"),
                        (button, on) -> this.settings = this.settings.withTrees(on)));

        this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> {
            // The settings are handed over before the screen switches back, so the previous screen
            // already holds them when it is shown again.
            this.onDone.accept(this.settings);
            this.minecraft.setScreen(this.lastScreen);
        }).bounds(this.width / 2 - 155, this.height - 28, 150, 20).build());
        this.addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> this.onClose())
                .bounds(this.width / 2 + 5, this.height - 28, 150, 20).build());
    }

    @Override
    public void onClose() {
        this.minecraft.setScreen(this.lastScreen);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, 15, 0xFFFFFF);

        // The solid part is shown at twice the half size that the settings store.
        int world = this.settings.solidHalf() * 2;
        int sky = this.settings.skyDepth();
        String summary = String.format(Locale.ROOT, "%s / %s / %s",
                Component.translatable("bettercubicchunks.cube.customize.summary.solid", group(world)).getString(),
                Component.translatable("bettercubicchunks.cube.customize.summary.sky", group(sky)).getString(),
                Component.translatable("bettercubicchunks.cube.customize.summary.max", group(CubeWorldSettings.maxSize())).getString());
        graphics.drawCenteredString(this.font, summary, this.width / 2, 175, 0xA0A0A0);

        // The packing notice appears only when the chosen size has reached `maxSize()` and that
        // limit is below `MAX_SIZE_WANTED`.
        if (this.settings.size() >= CubeWorldSettings.maxSize() && CubeWorldSettings.maxSize() < CubeWorldSettings.MAX_SIZE_WANTED) {
            graphics.drawCenteredString(this.font,
                    Component.translatable("bettercubicchunks.cube.customize.packing"),
                    this.width / 2, 190, 0xFFAA55);
        }
    }

    private static String group(int number) {
        // Groups digits with spaces in a fixed locale, so 1234567 becomes "1 234 567".
        return String.format(Locale.ROOT, "%,d", number).replace(',', ' ');
    }

    /** Logarithmic slider, so both small and large sizes are reachable. */
    private final class SizeSlider extends AbstractSliderButton {
        SizeSlider(int x, int y, int width) {
            // The slider starts at the logarithmic position of the current size. `updateMessage`
            // then reads the size back from the settings.
            super(x, y, width, 20, Component.empty(), position(CubeWorldCustomizeScreen.this.settings.size()));
            this.updateMessage();
        }

        private static double position(int size) {
            double lo = Math.log(CubeWorldSettings.MIN_SIZE);
            double hi = Math.log(CubeWorldSettings.maxSize());
            // When the allowed range collapses, the thumb is pinned to the end. This also avoids
            // dividing by zero or by a negative span.
            if (hi <= lo) {
                return 1.0D;
            }
            // Maps the size linearly in log space and clamps the result to 0..1. A size equal to
            // the geometric mean of `MIN_SIZE` and `maxSize()` lands at 0.5.
            return Math.max(0.0D, Math.min(1.0D, (Math.log(size) - lo) / (hi - lo)));
        }

        private int sizeAt(double position) {
            double lo = Math.log(CubeWorldSettings.MIN_SIZE);
            double hi = Math.log(CubeWorldSettings.maxSize());
            // This is the inverse of `position`: it interpolates in log space and then
            // exponentiates.
            int raw = (int) Math.round(Math.exp(lo + position * (hi - lo)));

            // Snap to the exact maximum at the end of the slider; otherwise round down to a multiple of 16.
            if (position >= 0.999D) {
                return CubeWorldSettings.maxSize();
            }
            // Integer division floors to a multiple of 16, so a raw 1000 becomes 992, never going
            // below `MIN_SIZE`.
            return Math.max(CubeWorldSettings.MIN_SIZE, raw / 16 * 16);
        }

        @Override
        protected void updateMessage() {
            this.setMessage(Component.translatable("bettercubicchunks.cube.customize.size",
                    CubeWorldCustomizeScreen.group(CubeWorldCustomizeScreen.this.settings.size())));
        }

        @Override
        protected void applyValue() {
            // Every drag step replaces the outer settings with the snapped size. The label then
            // shows `settings.size()` rather than the raw slider value.
            CubeWorldCustomizeScreen.this.settings = CubeWorldCustomizeScreen.this.settings.withSize(this.sizeAt(this.value));
        }
    }

    private final class PercentSlider extends AbstractSliderButton {
        private final String key;
        private final int min;
        private final int max;
        private final IntConsumer setter;
        /**
         * Holds the last value sent to the setter. The label shows this value.
         */
        private int current;

        PercentSlider(int x, int y, int width, String key, int initial, int min, int max, IntConsumer setter) {
            // The starting position is linear between the bounds. For example, initial 25 with
            // bounds 0..100 gives 0.25.
            super(x, y, width, 20, Component.empty(), (double) (initial - min) / (max - min));
            this.key = key;
            this.min = min;
            this.max = max;
            this.setter = setter;
            this.current = initial;
            this.updateMessage();
        }

        @Override
        protected void updateMessage() {
            this.setMessage(Component.translatable(this.key, this.current));
        }

        @Override
        protected void applyValue() {
            // Rounds to the nearest whole value in range. For example, bounds 10..90 at position
            // 0.5 give 50, which is then pushed to the setter.
            this.current = (int) Math.round(this.min + this.value * (this.max - this.min));
            this.setter.accept(this.current);
        }
    }
}
