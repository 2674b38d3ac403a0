// Stand-in for Minecraft's IntTag, not the real one: holds one int.
package net.minecraft.nbt;

public final class IntTag extends NumericTag {
    private final int value;

    private IntTag(int value) {
        this.value = value;
    }

    public static IntTag valueOf(int value) {
        return new IntTag(value);
    }

    public byte getId() {
        return TAG_INT;
    }

    public int getAsInt() {
        return value;
    }

    public Number getAsNumber() {
        return value;
    }
}
