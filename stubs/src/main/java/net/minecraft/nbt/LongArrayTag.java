// Stand-in for Minecraft's LongArrayTag, not the real one: holds a long array.
package net.minecraft.nbt;

import java.util.Arrays;

/**
 * This stub does not override toString, so it prints an identity string rather than its contents.
 */
public final class LongArrayTag implements Tag {
    private final long[] data;

    public LongArrayTag(long[] data) {
        this.data = data;
    }

    public byte getId() {
        return TAG_LONG_ARRAY;
    }

    public long[] getAsLongArray() {
        return data;
    }

    public Tag copy() {
        return new LongArrayTag(data.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongArrayTag t && Arrays.equals(t.data, data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
