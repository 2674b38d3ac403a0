package dev.galvimex.bettercubicchunks.worldgen;

import dev.galvimex.bettercubicchunks.core.ActivePacking;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

/**
 * Identifiers shared by the worldgen code and the data it loads.
 */
public final class CubicWorldgen {
    /** The id of the layered biome source. */
    public static final ResourceLocation LAYERED_BIOME_SOURCE =
            ResourceLocation.fromNamespaceAndPath("bettercubicchunks", "layered");

    /** The id of the cube world preset. */
    public static final ResourceLocation CUBE_WORLD_PRESET =
            ResourceLocation.fromNamespaceAndPath("bettercubicchunks", "cube_world");

    private CubicWorldgen() {}

    /** The pack name for the active packing. */
    public static String cubeWorldPackName() {
        // Locale.ROOT keeps the pack name the same under every default locale.
        return "cube_" + ActivePacking.PACKING.name().toLowerCase(Locale.ROOT);
    }
}
