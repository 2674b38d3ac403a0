// Stand-in for Minecraft's IoSupplier, not the real one: a supplier that may throw IOException.
package net.minecraft.server.packs.resources;

import java.io.IOException;

@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;
}
