// Stand-in for Minecraft's HolderLookup, not the real one: registry lookups by registry key.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;

public interface HolderLookup<T> extends HolderGetter<T> {

    interface RegistryLookup<T> extends HolderLookup<T> {
        ResourceKey<? extends Registry<? extends T>> key();
    }

    interface Provider {
        <T> Optional<RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key);

        default <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
            return this.<T>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
        }

        @SuppressWarnings("unchecked")
        static Provider create(Stream<RegistryLookup<?>> lookups) {
            Map<ResourceKey<?>, RegistryLookup<?>> byKey = lookups.collect(Collectors.toMap(RegistryLookup::key, l -> l));
            return new Provider() {
                public <T> Optional<RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
                    return Optional.ofNullable((RegistryLookup<T>) byKey.get(key));
                }
            };
        }
    }
}
