package dev.galvimex.bettercubicchunks.api.stack;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.worldgen.IStackedGenerator;
import dev.galvimex.bettercubicchunks.worldgen.StackedBiomeSource;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * The server registry of generation stacks, keyed by level. The first non-null, non-empty stack a provider returns
 * wins; the result is cached per level until {@link #forget} drops it.
 */
public final class GenerationStacks {

    /**
     * The stack provider: the level's stack, or null for "not stacked, let the next provider answer".
     */
    @FunctionalInterface
    public interface Provider {
        @Nullable GenerationStack create(ServerLevel level);
    }

    private static final List<Provider> PROVIDERS = new CopyOnWriteArrayList<>();
    /**
     * Keyed weakly, so an unloaded level's entry can be dropped. Optional.empty records "not
     * stacked" so the providers are not re-run; a null from get means the level has not been
     * resolved yet.
     */
    private static final Map<ServerLevel, Optional<GenerationStack>> STACKS = new WeakHashMap<>();

    private GenerationStacks() {}

    /**
     * Adds a provider. Providers run in registration order; the first non-null stack wins.
     */
    public static void register(Provider provider) {
        PROVIDERS.add(provider);
    }

    /**
     * The level's stack, or null when the level is not stacked. Empty stacks count as not stacked.
     */
    public static @Nullable GenerationStack of(ServerLevel level) {
        // Resolution runs under the lock, so for a given level the providers run and the biome
        // source is installed only once until forget.
        synchronized (STACKS) {
            Optional<GenerationStack> known = STACKS.get(level);
            if (known != null) return known.orElse(null);
            GenerationStack stack = resolve(level);
            STACKS.put(level, Optional.ofNullable(stack));
            return stack;
        }
    }

    private static @Nullable GenerationStack resolve(ServerLevel level) {
        for (Provider provider : PROVIDERS) {
            GenerationStack stack;
            try {
                stack = provider.create(level);
            } catch (RuntimeException e) {
                // A failing provider is skipped. If every provider fails or declines, null is
                // cached as "not stacked" until forget.
                BetterCubicChunks.LOGGER.error("A generation stack provider failed for {}", level.dimension().location(), e);
                continue;
            }
            // An empty stack is treated like null, and the next provider is asked.
            if (stack == null || stack.isEmpty()) continue;
            // a stacked level's biome source wraps the generator's original source over the stack's bands
            if (level.getChunkSource().getGenerator() instanceof IStackedGenerator stacked) {
                // This side effect happens before the result is cached. A later forget followed by
                // of() installs a fresh wrapper over the original source.
                stacked.bcc$setStackedBiomeSource(new StackedBiomeSource(stacked.bcc$originalBiomeSource(), stack));
            }
            for (StackedBand band : stack.bands()) {
                // maxY is exclusive, so the logged range ends at maxY - 1.
                BetterCubicChunks.LOGGER.info("{}: {} generates Y {}..{} ({} at its own Y 0 = world Y {})",
                    level.dimension().location(), band.id(), band.minY(), band.maxY() - 1,
                    band.dimensionType().unwrapKey().map(key -> key.location().toString()).orElse("?"), band.offsetY());
            }
            return stack;
        }
        return null;
    }

    /** Drops the cached stack, so the next query re-runs the providers. */
    public static void forget(ServerLevel level) {
        synchronized (STACKS) {
            // This only clears the cache; a biome source already installed on the generator stays
            // in place.
            STACKS.remove(level);
        }
    }
}
