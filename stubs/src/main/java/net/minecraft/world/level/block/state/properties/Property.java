// Stand-in for Minecraft's Property, not the real one: a named block state property.
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.util.StringRepresentable;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    public Class<T> getValueClass() {
        return valueClass;
    }

    public String getName() {
        return name;
    }

    public String getName(T value) {
        return value instanceof StringRepresentable named ? named.getSerializedName()
                : value instanceof Enum<?> e ? e.name().toLowerCase(Locale.ROOT) : String.valueOf(value);
    }

    /**
     * Only Boolean and enum value classes parse here; anything else gives empty, whereas
     * Minecraft's IntegerProperty parses number strings.
     */
    public Optional<T> getValue(String value) {
        if (valueClass == Boolean.class) {
            return "true".equals(value) || "false".equals(value) ? Optional.of(valueClass.cast(Boolean.valueOf(value))) : Optional.empty();
        }
        T[] constants = valueClass.getEnumConstants();
        if (constants != null) {
            for (T constant : constants) {
                if (getName(constant).equals(value)) return Optional.of(constant);
            }
        }
        return Optional.empty();
    }

    @Override
    public String toString() {
        return name;
    }
}
