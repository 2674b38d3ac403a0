// Stand-in for Minecraft's OptionInstance, not the real one: a client option holding its value; a set value is kept in range and handed to the callback when it changes; its widget is a slider.
package net.minecraft.client;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

public final class OptionInstance<T> {
    private final Component caption;
    private final TooltipSupplier<T> tooltip;
    private final CaptionBasedToString<T> toString;
    private final ValueSet<T> values;
    private final T initialValue;
    private final Consumer<T> onValueUpdate;
    private T value;

    public OptionInstance(String captionKey, TooltipSupplier<T> tooltip, CaptionBasedToString<T> toString,
            ValueSet<T> values, T initialValue, Consumer<T> onValueUpdate) {
        this.caption = Component.translatable(captionKey);
        this.tooltip = tooltip;
        this.toString = toString;
        this.values = values;
        this.initialValue = initialValue;
        this.onValueUpdate = onValueUpdate;
        this.value = initialValue;
    }

    public static <T> TooltipSupplier<T> cachedConstantTooltip(Component message) {
        Tooltip shown = Tooltip.create(message);
        return value -> shown;
    }

    /** The option's widget: a slider over an int range, its label showing the value. */
    public AbstractWidget createButton(Options options, int x, int y, int width) {
        // Any value set other than an IntRange fails this cast, unlike Minecraft, where each value
        // set builds its own widget.
        IntRange range = (IntRange) values;
        int span = range.maxInclusive() - range.minInclusive();
        return new AbstractSliderButton(x, y, width, 20, toString.toString(caption, value), ((Integer) value - range.minInclusive()) / (double) span) {
            @Override
            protected void updateMessage() {
                setMessage(toString.toString(caption, OptionInstance.this.value));
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void applyValue() {
                set((T) (Integer) (range.minInclusive() + (int) Math.round(this.value * span)));
            }
        };
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        T checked = values.validateValue(value).orElse(initialValue);
        if (!Objects.equals(this.value, checked)) {
            this.value = checked;
            onValueUpdate.accept(checked);
        }
    }

    @FunctionalInterface
    public interface TooltipSupplier<T> {
        Tooltip apply(T value);
    }

    @FunctionalInterface
    public interface CaptionBasedToString<T> {
        Component toString(Component caption, T value);
    }

    public interface ValueSet<T> {
        Optional<T> validateValue(T value);
    }

    public record IntRange(int minInclusive, int maxInclusive, boolean applyValueImmediately) implements ValueSet<Integer> {
        @Override
        public Optional<Integer> validateValue(Integer value) {
            // Out-of-range values are clamped here, so set(40) on 2 to 32 gives 32; Minecraft's
            // IntRange gives empty instead, so set falls back to the initial value.
            return value == null ? Optional.empty() : Optional.of(Math.max(minInclusive, Math.min(maxInclusive, value)));
        }
    }
}
