// Stand-in for Minecraft's Weight, not the real one: a whole-number weight.
package net.minecraft.util.random;

public final class Weight {
    private final int value;

    private Weight(int value) {
        this.value = value;
    }

    public static Weight of(int value) {
        return new Weight(value);
    }

    public int asInt() {
        return value;
    }
}
