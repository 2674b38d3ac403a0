/*
 * Keeps a table of vertical generation bands per noise-settings id, plus a weak map from settings
 * values back to their registry holders. load reads every bands.json in each namespace's resource
 * stack, validates and defaults each entry, and publishes an immutable map through a volatile
 * field; until load finds an entry, forSettings returns null. rememberHolder and holderFor let
 * code that has only a NoiseGeneratorSettings value recover its holder, whose key then selects the
 * band.
 */
package dev.galvimex.bettercubicchunks.worldgen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

import org.jetbrains.annotations.Nullable;

/**
 * Per-dimension generation bands, read from {@code bettercubicchunks/bands.json} in every namespace and keyed by
 * the id of the {@code NoiseGeneratorSettings} they apply to.
 */
public final class GeneratorBands {
    private static final String PATH = "bettercubicchunks/bands.json";

    public record Band(
            int minY, int height,
            int lavaFloorHeight,
            int deepLavaMinY, int deepLavaMaxY,
            int lodSkyMinY, int lodSkyMaxY,
            int airAboveY
    ) {
        /**
         * Minimum -64 and height 384 give 320.
         */
        public int maxYExclusive() {
            return minY + height;
        }

        /**
         * The defaults of 0 and 0 mean no deep lava.
         */
        public boolean hasDeepLava() {
            return deepLavaMaxY > deepLavaMinY;
        }

        /**
         * When lod_sky_min_y is unset it stays Integer.MAX_VALUE, which means no sky layer.
         */
        public boolean hasSkyLayer() {
            return lodSkyMinY != Integer.MAX_VALUE && lodSkyMaxY > lodSkyMinY;
        }
    }

    /**
     * load replaces the whole map and never mutates it, so a reader sees either the old table or
     * the new one.
     */
    private static volatile Map<ResourceLocation, Band> bands = Map.of();

    private GeneratorBands() {
    }

    // --- holder map ---

    private static final Map<NoiseGeneratorSettings, WeakReference<net.minecraft.core.Holder<NoiseGeneratorSettings>>> HOLDERS_BY_VALUE = new WeakHashMap<>();

    /**
     * Only bound holders are recorded, since their value is the key. Keys are weak and the holder
     * sits behind a WeakReference, so an entry keeps neither alive, and holderFor returns null
     * once the holder has been collected.
     */
    public static void rememberHolder(net.minecraft.core.Holder<NoiseGeneratorSettings> holder) {
        if (holder.isBound()) {
            synchronized (HOLDERS_BY_VALUE) {
                HOLDERS_BY_VALUE.put(holder.value(), new WeakReference<>(holder));
            }
        }
    }

    @Nullable
    public static net.minecraft.core.Holder<NoiseGeneratorSettings> holderFor(NoiseGeneratorSettings settings) {
        // Both methods lock the map, since WeakHashMap does no locking of its own.
        synchronized (HOLDERS_BY_VALUE) {
            WeakReference<net.minecraft.core.Holder<NoiseGeneratorSettings>> ref = HOLDERS_BY_VALUE.get(settings);
            return ref == null ? null : ref.get();
        }
    }

    // --- band lookup ---

    @Nullable
    public static Band forSettings(@Nullable Holder<NoiseGeneratorSettings> settings) {
        if (settings == null) return null;
        // Read once, so the emptiness check and the lookup see the same table.
        Map<ResourceLocation, Band> current = bands;
        if (current.isEmpty()) return null;
        // A holder without a registry key yields null, as does a key with no band.
        return settings.unwrapKey()
                .map(key -> current.get(key.location()))
                .orElse(null);
    }

    // --- reload ---

    public static void load(ResourceManager manager) {
        // Built locally and swapped in at the end, so readers never see a half-loaded table.
        Map<ResourceLocation, Band> loaded = new HashMap<>();
        for (String namespace : manager.getNamespaces()) {
            ResourceLocation location = ResourceLocation.tryBuild(namespace, PATH);
            // tryBuild gives null for a namespace that cannot form a valid location, and that
            // namespace is skipped.
            if (location == null) continue;
            // A resource stack, not getResource: the file from every pack is read, each adding its own entries.
            List<Resource> stack = manager.getResourceStack(location);
            // A later entry replaces an earlier one with the same id, because put keeps the last
            // value.
            for (Resource resource : stack) {
                try (BufferedReader reader = resource.openAsReader()) {
                    JsonElement root = JsonParser.parseReader(reader);
                    // A file whose root is not an object is skipped without a warning.
                    if (!root.isJsonObject()) continue;
                    for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject().entrySet()) {
                        ResourceLocation id = ResourceLocation.tryParse(entry.getKey());
                        if (id == null || !entry.getValue().isJsonObject()) {
                            BetterCubicChunks.LOGGER.warn("Ignoring invalid generation band entry '{}' in {}", entry.getKey(), location);
                            continue;
                        }
                        JsonObject o = entry.getValue().getAsJsonObject();
                        // A missing required key makes get return null and getAsInt throw; the
                        // catch below then drops the rest of that file, while entries already read
                        // from it stay.
                        int minY = o.get("generation_min_y").getAsInt();
                        int height = o.get("generation_height").getAsInt();
                        // Java's remainder keeps the sign: -64 passes with remainder 0, while -72
                        // leaves -8 and is rejected. A height of 0 or below is rejected too.
                        if (height <= 0 || minY % 16 != 0 || height % 16 != 0) {
                            BetterCubicChunks.LOGGER.warn("Ignoring generation band {} in {}: min and height must be positive multiples of 16", id, location);
                            continue;
                        }
                        int lavaFloor = o.has("lava_floor_height") ? o.get("lava_floor_height").getAsInt() : 10;
                        int deepMin = o.has("deep_lava_min_y") ? o.get("deep_lava_min_y").getAsInt() : 0;
                        int deepMax = o.has("deep_lava_max_y") ? o.get("deep_lava_max_y").getAsInt() : 0;
                        int lodSky = o.has("lod_sky_min_y") ? o.get("lod_sky_min_y").getAsInt() : Integer.MAX_VALUE;
                        // With only a sky minimum, the maximum defaults to 2048 above it, so 256
                        // gives 2304; with neither, both stay Integer.MAX_VALUE.
                        int lodSkyMax = o.has("lod_sky_max_y") ? o.get("lod_sky_max_y").getAsInt()
                                : lodSky == Integer.MAX_VALUE ? Integer.MAX_VALUE : lodSky + 2048;
                        int airAbove = o.has("air_above_y") ? o.get("air_above_y").getAsInt() : Integer.MAX_VALUE;
                        // A negative lava floor is clamped to 0.
                        loaded.put(id, new Band(minY, height, Math.max(0, lavaFloor), deepMin, deepMax, lodSky, lodSkyMax, airAbove));
                    }
                } catch (IOException | RuntimeException e) {
                    BetterCubicChunks.LOGGER.error("Could not read generation bands from {}", location, e);
                }
            }
        }
        // An empty result, as when no file exists, clears every band.
        bands = Map.copyOf(loaded);
        if (!loaded.isEmpty()) BetterCubicChunks.LOGGER.info("Loaded generation bands for {}", loaded.keySet());
    }
}
