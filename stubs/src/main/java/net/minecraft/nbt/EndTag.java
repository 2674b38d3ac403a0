// Stand-in for Minecraft's EndTag, not the real one: the empty NBT value.
package net.minecraft.nbt;

public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();

    private EndTag() {
    }

    public byte getId() {
        return TAG_END;
    }

    public Tag copy() {
        return this;
    }
}
