// Stand-in for Minecraft's ByteArrayTag, not the real one: holds a byte array.
package net.minecraft.nbt;

import java.util.Arrays;

/**
 * This stub does not override toString, so it prints an identity string rather than its contents.
 */
public final class ByteArrayTag implements Tag {
    private final byte[] data;

    public ByteArrayTag(byte[] data) {
        this.data = data;
    }

    public byte getId() {
        return TAG_BYTE_ARRAY;
    }

    public byte[] getAsByteArray() {
        return data;
    }

    public Tag copy() {
        return new ByteArrayTag(data.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteArrayTag t && Arrays.equals(t.data, data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
