// Stand-in for Minecraft's ByteTag, not the real one: holds one byte.
package net.minecraft.nbt;

public final class ByteTag extends NumericTag {
    private final byte value;

    private ByteTag(byte value) {
        this.value = value;
    }

    public static ByteTag valueOf(byte value) {
        return new ByteTag(value);
    }

    public byte getId() {
        return TAG_BYTE;
    }

    public byte getAsByte() {
        return value;
    }

    public Number getAsNumber() {
        return value;
    }
}
