// Stand-in for Minecraft's DimensionType, not the real one: a dimension's build range.
package net.minecraft.world.level.dimension;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public record DimensionType(int minY, int height, boolean hasSkyLight) {
    public DimensionType(int minY, int height) {
        this(minY, height, true);
    }

    public static Path getStorageFolder(ResourceKey<Level> dimension, Path levelFolder) {
        ResourceLocation id = dimension.location();
        if (dimension.equals(Level.OVERWORLD)) return levelFolder;
        if (id.equals(ResourceLocation.withDefaultNamespace("the_end"))) return levelFolder.resolve("DIM1");
        if (id.equals(ResourceLocation.withDefaultNamespace("the_nether"))) return levelFolder.resolve("DIM-1");
        return levelFolder.resolve("dimensions").resolve(id.getNamespace()).resolve(id.getPath());
    }
}
