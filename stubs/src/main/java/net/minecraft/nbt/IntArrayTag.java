// Stand-in for Minecraft's IntArrayTag, not the real one: holds a int array.
package net.minecraft.nbt;

import java.util.Arrays;

/**
 * This stub does not override toString, so it prints an identity string rather than its contents.
 */
public final class IntArrayTag implements Tag {
    private final int[] data;

    public IntArrayTag(int[] data) {
        this.data = data;
    }

    public byte getId() {
        return TAG_INT_ARRAY;
    }

    public int[] getAsIntArray() {
        return data;
    }

    public Tag copy() {
        return new IntArrayTag(data.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntArrayTag t && Arrays.equals(t.data, data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
