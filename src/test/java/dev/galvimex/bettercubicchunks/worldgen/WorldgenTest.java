/*
 * Checks three worldgen helpers. GeneratorBands.load reads bettercubicchunks/bands.json from each
 * pack in a stack and maps noise settings to height bands. LayeredBiomeSource chooses one of
 * several biome sources by block height, and ListCursor hands back the same iterator for each new
 * list.
 */
package dev.galvimex.bettercubicchunks.worldgen;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.QuartPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import org.junit.jupiter.api.Test;

class WorldgenTest {

    /**
     * Each open yields a new stream over the same text, so a resource can be read more than once.
     */
    private static Resource json(String text) {
        return new Resource(() -> new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static ResourceManager packs(Resource... stack) {
        return new ResourceManager() {
            @Override
            public Set<String> getNamespaces() {
                return Set.of("modpack");
            }

            @Override
            public List<Resource> getResourceStack(ResourceLocation location) {
                // Only this one path in the modpack namespace finds the stack; any other path
                // finds nothing.
                return location.toString().equals("modpack:bettercubicchunks/bands.json") ? List.of(stack) : List.of();
            }
        };
    }

    @Test
    void bandsFromEveryPackLaterWinsAndABrokenEntryEndsItsFile() {
        MappedRegistry<NoiseGeneratorSettings> settings = new MappedRegistry<>(
                ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("worldgen/noise_settings")));
        Holder<NoiseGeneratorSettings> overworld = settings.register(ResourceKey.create(settings.key(),
                ResourceLocation.withDefaultNamespace("overworld")), new NoiseGeneratorSettings(63));
        Holder<NoiseGeneratorSettings> deep = settings.register(ResourceKey.create(settings.key(),
                ResourceLocation.fromNamespaceAndPath("modpack", "deep")), new NoiseGeneratorSettings(0));
        Holder<NoiseGeneratorSettings> after = settings.register(ResourceKey.create(settings.key(),
                ResourceLocation.fromNamespaceAndPath("modpack", "after")), new NoiseGeneratorSettings(0));

        // Two packs in order: the second redefines overworld, has an entry without
        // generation_min_y, and defines after behind it.
        GeneratorBands.load(packs(
                json("{\"minecraft:overworld\": {\"generation_min_y\": -64, \"generation_height\": 384},"
                        + " \"modpack:deep\": {\"generation_min_y\": 0, \"generation_height\": 256,"
                        + " \"deep_lava_min_y\": 0, \"deep_lava_max_y\": 32, \"lod_sky_min_y\": 256}}"),
                json("{\"minecraft:overworld\": {\"generation_min_y\": -128, \"generation_height\": 512, \"lava_floor_height\": -5},"
                        + " \"modpack:broken\": {\"generation_height\": 16},"
                        + " \"modpack:after\": {\"generation_min_y\": 0, \"generation_height\": 16}}")));

        // The second pack's overworld values, -128 and 512, replace the first's.
        assertEquals(new GeneratorBands.Band(-128, 512, 0, 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE),
                GeneratorBands.forSettings(overworld));
        GeneratorBands.Band deepBand = GeneratorBands.forSettings(deep);
        // 0 + 256 = 256; lodSkyMaxY is lod_sky_min_y 256 plus 2048.
        assertEquals(256, deepBand.maxYExclusive());
        assertTrue(deepBand.hasDeepLava() && deepBand.hasSkyLayer());
        assertEquals(256 + 2048, deepBand.lodSkyMaxY());
        // The broken entry ends its file, so after, which follows it, gets no band, while
        // overworld before it keeps its band.
        assertNull(GeneratorBands.forSettings(after));

        // A second load drops every earlier band: overworld is gone, and deep with min y 8 yields
        // none.
        GeneratorBands.load(packs(json("{\"modpack:deep\": {\"generation_min_y\": 8, \"generation_height\": 256}}")));
        assertNull(GeneratorBands.forSettings(deep));
        assertNull(GeneratorBands.forSettings(overworld));
    }

    @Test
    void layeredSourcePicksTheLayerByBlockYAndTheNearestOutsideThem() {
        MappedRegistry<Biome> biomes = new MappedRegistry<>(net.minecraft.core.registries.Registries.BIOME);
        Holder<Biome> plains = biomes.register(ResourceKey.create(biomes.key(), ResourceLocation.withDefaultNamespace("plains")), new Biome());
        Holder<Biome> desert = biomes.register(ResourceKey.create(biomes.key(), ResourceLocation.withDefaultNamespace("desert")), new Biome());
        LayeredBiomeSource source = new LayeredBiomeSource(List.of(
                new LayeredBiomeSource.Layer(0, 64, new FixedBiomeSource(plains)),
                new LayeredBiomeSource.Layer(64, 4096, new FixedBiomeSource(desert))));

        // QuartPos.fromBlock(63) is quart 15, block 60, inside the plains layer 0..64; quart 16 is
        // block 64, the desert layer's inclusive bottom.
        assertSame(plains, source.getNoiseBiome(0, QuartPos.fromBlock(63), 0, null));
        assertSame(desert, source.getNoiseBiome(0, QuartPos.fromBlock(64), 0, null));
        // Heights below the lowest layer or above the highest take the nearest layer.
        assertSame(plains, source.getNoiseBiome(0, QuartPos.fromBlock(-200), 0, null));
        assertSame(desert, source.getNoiseBiome(0, QuartPos.fromBlock(5000), 0, null));
        assertEquals(Set.of(plains, desert), Set.copyOf(source.possibleBiomes()));
        // A source needs at least one layer.
        assertThrows(IllegalArgumentException.class, () -> new LayeredBiomeSource(List.of()));
    }

    @Test
    void listCursorRestartsAfterAWalkThatStoppedEarly() {
        ListCursor<String> cursor = new ListCursor<>();
        Iterator<String> first = cursor.over(List.of("a", "b", "c"));
        assertEquals("a", first.next());
        Iterator<String> again = cursor.over(List.of("x", "y"));
        // The first walk stopped after one element, so the cursor restarts that same iterator on
        // the new list.
        assertSame(first, again);
        assertEquals("x", again.next());
        assertEquals("y", again.next());
        assertFalse(again.hasNext());
        assertThrows(java.util.NoSuchElementException.class, again::next);
    }
}
