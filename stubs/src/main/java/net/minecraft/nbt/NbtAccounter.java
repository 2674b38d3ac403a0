// Stand-in for Minecraft's NbtAccounter, not the real one: a read size limit (never enforced here).
package net.minecraft.nbt;

public class NbtAccounter {
    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter();
    }
}
