// Stand-in for Minecraft's RegistryAccess, not the real one: the game's registries.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
}
