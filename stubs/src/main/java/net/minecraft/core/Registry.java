// Stand-in for Minecraft's Registry, not the real one: entries keyed by ResourceKey, numbered by id.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends IdMap<T> {
    ResourceKey<? extends Registry<T>> key();

    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);

    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
    }

    default T getOrThrow(ResourceKey<T> key) {
        return getHolderOrThrow(key).value();
    }

    IdMap<Holder<T>> asHolderIdMap();

    ResourceLocation getKey(T value);

    Optional<T> getOptional(ResourceLocation id);

    Stream<Holder.Reference<T>> holders();

    default Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Map<ResourceKey<T>, T> entries = new LinkedHashMap<>();
        holders().forEach(holder -> entries.put(holder.key(), holder.value()));
        return entries.entrySet();
    }

    default Codec<Holder<T>> holderByNameCodec() {
        return Codec.STRING.flatXmap(name -> {
            ResourceLocation id = ResourceLocation.tryParse(name);
            Optional<Holder.Reference<T>> holder = id == null ? Optional.empty() : getHolder(ResourceKey.create(key(), id));
            return holder.<DataResult<Holder<T>>>map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Unknown registry key in " + key() + ": " + name));
        }, holder -> holder.unwrapKey().<DataResult<String>>map(k -> DataResult.success(k.location().toString()))
                .orElseGet(() -> DataResult.error(() -> "Unregistered holder in " + key() + ": " + holder)));
    }

    @SuppressWarnings("unchecked")
    static <T> T register(Registry<? super T> registry, ResourceLocation id, T value) {
        // Casts to MappedRegistry, so any other Registry implementation fails here with
        // ClassCastException, while Minecraft casts to its writable registry type.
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
