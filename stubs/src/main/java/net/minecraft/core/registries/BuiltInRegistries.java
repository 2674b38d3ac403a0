// Stand-in for Minecraft's BuiltInRegistries, not the real one: the code-defined registries in use.
package net.minecraft.core.registries;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.BiomeSource;

public final class BuiltInRegistries {
    public static final Registry<MapCodec<? extends BiomeSource>> BIOME_SOURCE =
            new MappedRegistry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("worldgen/biome_source")));

    private BuiltInRegistries() {
    }
}
