// Stand-in for Minecraft's PalettedContainerRO, not the real one: read side of a paletted container.
package net.minecraft.world.level.chunk;

import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;

public interface PalettedContainerRO<T> {
    T get(int x, int y, int z);

    void getAll(Consumer<T> consumer);

    void write(FriendlyByteBuf buffer);

    int getSerializedSize();

    PalettedContainer<T> recreate();
}
