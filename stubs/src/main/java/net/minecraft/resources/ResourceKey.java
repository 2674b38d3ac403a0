// Stand-in for Minecraft's ResourceKey, not the real one: a registry name and an entry location.
package net.minecraft.resources;

import net.minecraft.core.Registry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record ResourceKey<T>(ResourceLocation registry, ResourceLocation location) {
    private static final ResourceLocation ROOT = ResourceLocation.withDefaultNamespace("root");

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation location) {
        return new ResourceKey<>(registryKey.location(), location);
    }

    public static <T> StreamCodec<FriendlyByteBuf, ResourceKey<T>> streamCodec(ResourceKey<? extends Registry<T>> registryKey) {
        // An invalid id decodes here to a key with a null location, while the real codec throws.
        return StreamCodec.of((buf, key) -> ByteBufCodecs.STRING_UTF8.encode(buf, key.location().toString()),
                buf -> create(registryKey, ResourceLocation.tryParse(ByteBufCodecs.STRING_UTF8.decode(buf))));
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(ResourceLocation location) {
        return new ResourceKey<>(ROOT, location);
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registry + " / " + location + "]";
    }
}
