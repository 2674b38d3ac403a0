// Stand-in for Minecraft's Biomes, not the real one: the biome keys in use.
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds only four of the game's biome keys, each named in the default namespace as in the game.
 */
public final class Biomes {
    public static final ResourceKey<Biome> PLAINS =
            ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("plains"));
    public static final ResourceKey<Biome> ERODED_BADLANDS = create("eroded_badlands");
    public static final ResourceKey<Biome> FROZEN_OCEAN = create("frozen_ocean");
    public static final ResourceKey<Biome> DEEP_FROZEN_OCEAN = create("deep_frozen_ocean");

    private Biomes() {
    }

    private static ResourceKey<Biome> create(String name) {
        return ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(name));
    }
}
