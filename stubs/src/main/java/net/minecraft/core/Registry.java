// Stand-in for Minecraft's Registry, not the real one: entries keyed by ResourceKey, numbered by id.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends IdMap<T> {
    ResourceKey<? extends Registry<T>> key();

    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);

    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
    }

    IdMap<Holder<T>> asHolderIdMap();

    @SuppressWarnings("unchecked")
    static <T> T register(Registry<? super T> registry, ResourceLocation id, T value) {
        MappedRegistry<T> mapped = (MappedRegistry<T>) registry;
        mapped.register(ResourceKey.create(mapped.key(), id), value);
        return value;
    }

    default HolderLookup.RegistryLookup<T> asLookup() {
        Registry<T> registry = this;
        return new HolderLookup.RegistryLookup<>() {
            public ResourceKey<? extends Registry<? extends T>> key() {
                return registry.key();
            }

            public Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
                return registry.getHolder(key);
            }
        };
    }
}
