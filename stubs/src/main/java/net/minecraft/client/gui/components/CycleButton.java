// Stand-in for Minecraft's CycleButton, not the real one: a button stepping through values; pressing moves on and runs the callback.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.OptionInstance;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Steps through a fixed list of values and sets the label and tooltip again on each set, as
 * Minecraft's does, except as noted at pressing and creation.
 */
public class CycleButton<T> extends AbstractButton {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> valueStringifier;
    private final OptionInstance.TooltipSupplier<T> tooltipSupplier;
    private final OnValueChange<T> onValueChange;
    private T value;

    CycleButton(int x, int y, int width, int height, Component name, List<T> values, T value,
            Function<T, Component> valueStringifier, OptionInstance.TooltipSupplier<T> tooltipSupplier, OnValueChange<T> onValueChange) {
        super(x, y, width, height, name);
        this.name = name;
        this.values = values;
        this.valueStringifier = valueStringifier;
        this.tooltipSupplier = tooltipSupplier;
        this.onValueChange = onValueChange;
        setValue(value);
    }

    public static <T> Builder<T> builder(Function<T, Component> valueStringifier) {
        return new Builder<>(valueStringifier);
    }

    public static Builder<Boolean> onOffBuilder(boolean initialValue) {
        return new Builder<Boolean>(on -> on ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF)
                .withValues(Boolean.TRUE, Boolean.FALSE).withInitialValue(initialValue);
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
        setMessage(Component.translatable("options.generic_value", name, valueStringifier.apply(value)));
        setTooltip(tooltipSupplier.apply(value));
    }

    /**
     * This always steps forward, while Minecraft steps back one value when Shift is held.
     */
    @Override
    public void onPress() {
        int index = values.indexOf(value);
        setValue(values.get((index + 1) % values.size()));
        onValueChange.onValueChange(this, value);
    }

    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> valueStringifier;
        private List<T> values = List.of();
        private T initialValue;
        private OptionInstance.TooltipSupplier<T> tooltipSupplier = value -> null;

        public Builder(Function<T, Component> valueStringifier) {
            this.valueStringifier = valueStringifier;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            this.values = List.of(values);
            return this;
        }

        public Builder<T> withInitialValue(T initialValue) {
            this.initialValue = initialValue;
            return this;
        }

        public Builder<T> withTooltip(OptionInstance.TooltipSupplier<T> tooltipSupplier) {
            this.tooltipSupplier = tooltipSupplier;
            return this;
        }

        /**
         * With no values and no initial value, this throws IndexOutOfBoundsException from the
         * list, where Minecraft throws IllegalStateException.
         */
        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            T value = initialValue != null ? initialValue : values.get(0);
            return new CycleButton<>(x, y, width, height, name, values, value, valueStringifier, tooltipSupplier, onValueChange);
        }
    }
}
