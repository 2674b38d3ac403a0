// Stand-in for Minecraft's CompoundTag, not the real one: named values held in a map.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag implements Tag {
    /**
     * Keeps keys in insertion order, which Minecraft's CompoundTag, backed by a plain HashMap,
     * does not.
     */
    final Map<String, Tag> values = new LinkedHashMap<>();

    public byte getId() {
        return TAG_COMPOUND;
    }

    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        values.forEach((k, v) -> copy.values.put(k, v.copy()));
        return copy;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public boolean contains(String key, int type) {
        Tag t = values.get(key);
        return t != null && (t.getId() == type || type == TAG_ANY_NUMERIC && t instanceof NumericTag);
    }

    public Tag get(String key) {
        return values.get(key);
    }

    public Tag put(String key, Tag value) {
        return values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, ByteTag.valueOf((byte) (value ? 1 : 0)));
    }

    public void putByte(String key, byte value) {
        values.put(key, ByteTag.valueOf(value));
    }

    public void putInt(String key, int value) {
        values.put(key, IntTag.valueOf(value));
    }

    public void putLong(String key, long value) {
        values.put(key, LongTag.valueOf(value));
    }

    public void putString(String key, String value) {
        values.put(key, StringTag.valueOf(value));
    }

    public void putByteArray(String key, byte[] value) {
        values.put(key, new ByteArrayTag(value));
    }

    public void putIntArray(String key, int[] value) {
        values.put(key, new IntArrayTag(value));
    }

    public void putLongArray(String key, long[] value) {
        values.put(key, new LongArrayTag(value));
    }

    private Number number(String key) {
        // Converts through Number, so a stored double of -1.5 reads as -1 through getInt, while
        // Minecraft's DoubleTag floors it to -2.
        return values.get(key) instanceof NumericTag n ? n.getAsNumber() : 0;
    }

    public boolean getBoolean(String key) {
        return number(key).byteValue() != 0;
    }

    public byte getByte(String key) {
        return number(key).byteValue();
    }

    public int getInt(String key) {
        return number(key).intValue();
    }

    public long getLong(String key) {
        return number(key).longValue();
    }

    public String getString(String key) {
        return values.get(key) instanceof StringTag s ? s.getAsString() : "";
    }

    public byte[] getByteArray(String key) {
        return values.get(key) instanceof ByteArrayTag a ? a.getAsByteArray() : new byte[0];
    }

    public int[] getIntArray(String key) {
        return values.get(key) instanceof IntArrayTag a ? a.getAsIntArray() : new int[0];
    }

    public long[] getLongArray(String key) {
        return values.get(key) instanceof LongArrayTag a ? a.getAsLongArray() : new long[0];
    }

    public CompoundTag getCompound(String key) {
        return values.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag getList(String key, int type) {
        return values.get(key) instanceof ListTag l && (l.isEmpty() || l.getElementType() == type) ? l : new ListTag();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag c && c.values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        // Prints the map's {key=value} form, not the SNBT text that Minecraft's CompoundTag
        // produces.
        return values.toString();
    }
}
