// Stand-in for Minecraft's StringRepresentable, not the real one: a value with a serialized name.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
