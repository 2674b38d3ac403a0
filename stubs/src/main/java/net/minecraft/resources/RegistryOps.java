// Stand-in for Minecraft's RegistryOps, not the real one: DynamicOps that also carries registry lookups.
package net.minecraft.resources;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;

/**
 * Only create, retrieveGetter and plain delegation to the wrapped ops are here, whereas
 * Minecraft's RegistryOps also offers owner, getter and retrieveElement.
 */
public final class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final HolderLookup.Provider lookupProvider;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider lookupProvider) {
        this.delegate = delegate;
        this.lookupProvider = lookupProvider;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider lookupProvider) {
        return new RegistryOps<>(delegate, lookupProvider);
    }

    public static <E, O> RecordCodecBuilder<O, HolderGetter<E>> retrieveGetter(ResourceKey<? extends Registry<? extends E>> key) {
        return RecordCodecBuilder.of(o -> null, new MapCodec<HolderGetter<E>>() {
            public <T> DataResult<HolderGetter<E>> decode(DynamicOps<T> ops, Map<String, T> input) {
                if (!(ops instanceof RegistryOps<T> registryOps)) return DataResult.error(() -> "Not a registry ops");
                // Here a found registry succeeds with the getter alone, whereas Minecraft's
                // RegistryOps also passes on the elements lifecycle of the registry in that
                // result.
                return registryOps.lookupProvider.<E>lookup(key).<DataResult<HolderGetter<E>>>map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Unknown registry: " + key));
            }

            public <T> DataResult<Map<String, T>> encode(HolderGetter<E> input, DynamicOps<T> ops, Map<String, T> prefix) {
                return DataResult.success(prefix);
            }
        });
    }

    public T empty() {
        return delegate.empty();
    }

    public T createNumeric(Number value) {
        return delegate.createNumeric(value);
    }

    public T createBoolean(boolean value) {
        return delegate.createBoolean(value);
    }

    public T createString(String value) {
        return delegate.createString(value);
    }

    public T createList(Stream<T> values) {
        return delegate.createList(values);
    }

    public T createMap(Map<String, T> entries) {
        return delegate.createMap(entries);
    }

    public DataResult<Number> getNumberValue(T input) {
        return delegate.getNumberValue(input);
    }

    public DataResult<Boolean> getBooleanValue(T input) {
        return delegate.getBooleanValue(input);
    }

    public DataResult<String> getStringValue(T input) {
        return delegate.getStringValue(input);
    }

    public DataResult<Stream<T>> getStream(T input) {
        return delegate.getStream(input);
    }

    public DataResult<Map<String, T>> getMap(T input) {
        return delegate.getMap(input);
    }

    @Override
    public boolean compressMaps() {
        return delegate.compressMaps();
    }
}
