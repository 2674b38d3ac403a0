// Stand-in for Minecraft's NumericTag, not the real one: an immutable NBT number.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();

    public Tag copy() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NumericTag n && n.getId() == getId() && n.getAsNumber().equals(getAsNumber());
    }

    @Override
    public int hashCode() {
        return getAsNumber().hashCode();
    }

    @Override
    public String toString() {
        return getAsNumber().toString();
    }
}
