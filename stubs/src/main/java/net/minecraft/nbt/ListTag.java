// Stand-in for Minecraft's ListTag, not the real one: an ordered list of NBT values of one type.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    public byte getId() {
        return TAG_LIST;
    }

    public byte getElementType() {
        return list.isEmpty() ? TAG_END : list.get(0).getId();
    }

    public Tag copy() {
        ListTag copy = new ListTag();
        for (Tag t : list) copy.list.add(t.copy());
        return copy;
    }

    public int size() {
        return list.size();
    }

    public Tag get(int index) {
        return list.get(index);
    }

    /**
     * set and add store any tag here; Minecraft's ListTag throws UnsupportedOperationException
     * when the tag's type differs from the list's element type.
     */
    public Tag set(int index, Tag tag) {
        return list.set(index, tag);
    }

    public void add(int index, Tag tag) {
        list.add(index, tag);
    }

    public Tag remove(int index) {
        return list.remove(index);
    }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < size() && list.get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public short getShort(int index) {
        return index >= 0 && index < size() && list.get(index) instanceof ShortTag s ? s.getAsShort() : 0;
    }

    public double getDouble(int index) {
        return index >= 0 && index < size() && list.get(index) instanceof DoubleTag d ? d.getAsDouble() : 0.0;
    }
}
