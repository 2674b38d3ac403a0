// Stand-in for Minecraft's DoubleTag, not the real one: holds one double.
package net.minecraft.nbt;

public final class DoubleTag extends NumericTag {
    private final double value;

    private DoubleTag(double value) {
        this.value = value;
    }

    public static DoubleTag valueOf(double value) {
        return new DoubleTag(value);
    }

    public byte getId() {
        return TAG_DOUBLE;
    }

    public double getAsDouble() {
        return value;
    }

    public Number getAsNumber() {
        return value;
    }
}
