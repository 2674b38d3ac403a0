// Stand-in for Minecraft's StringTag, not the real one: holds one string.
package net.minecraft.nbt;

public record StringTag(String value) implements Tag {
    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }

    public byte getId() {
        return TAG_STRING;
    }

    public Tag copy() {
        return this;
    }

    public String getAsString() {
        return value;
    }
}
