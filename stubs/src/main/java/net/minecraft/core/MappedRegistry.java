// Stand-in for Minecraft's MappedRegistry, not the real one: a registry holding what is registered, in order.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new HashMap<>();
    private final Map<Object, Integer> ids = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /**
     * Makes no frozen or duplicate checks, unlike Minecraft's MappedRegistry, which throws on a
     * repeated key or value; here a repeat is appended again and replaces the earlier key and id
     * lookups.
     */
    public Holder.Reference<T> register(ResourceKey<T> key, T value) {
        Holder.Reference<T> holder = new Holder.Reference<>(key, value);
        ids.put(value, byId.size());
        ids.put(holder, byId.size());
        byId.add(holder);
        byKey.put(key, holder);
        return holder;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key) {
        return Optional.ofNullable(byKey.get(key));
    }

    public ResourceLocation getKey(T value) {
        Integer id = ids.get(value);
        return id == null ? null : byId.get(id).key().location();
    }

    public Optional<T> getOptional(ResourceLocation id) {
        return id == null ? Optional.empty() : getHolder(ResourceKey.create(key, id)).map(Holder::value);
    }

    public Stream<Holder.Reference<T>> holders() {
        return byId.stream();
    }

    public int getId(T value) {
        return ids.getOrDefault(value, DEFAULT);
    }

    public T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id).value() : null;
    }

    public int size() {
        return byId.size();
    }

    public IdMap<Holder<T>> asHolderIdMap() {
        return new IdMap<>() {
            public int getId(Holder<T> holder) {
                return ids.getOrDefault(holder, holder == null ? DEFAULT : MappedRegistry.this.getId(holder.value()));
            }

            public Holder<T> byId(int id) {
                return id >= 0 && id < byId.size() ? byId.get(id) : null;
            }

            public int size() {
                return byId.size();
            }
        };
    }

    @Override
    public String toString() {
        return "Registry[" + key + "]";
    }
}
