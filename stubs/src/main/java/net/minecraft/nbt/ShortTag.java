// Stand-in for Minecraft's ShortTag, not the real one: holds one short.
package net.minecraft.nbt;

public final class ShortTag extends NumericTag {
    private final short value;

    private ShortTag(short value) {
        this.value = value;
    }

    public static ShortTag valueOf(short value) {
        return new ShortTag(value);
    }

    public byte getId() {
        return TAG_SHORT;
    }

    public short getAsShort() {
        return value;
    }

    public Number getAsNumber() {
        return value;
    }
}
