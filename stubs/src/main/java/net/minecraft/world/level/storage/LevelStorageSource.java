// Stand-in for Minecraft's LevelStorageSource, not the real one: only its access to one world folder.
package net.minecraft.world.level.storage;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

public class LevelStorageSource {
    public static class LevelStorageAccess {
        private final Path levelDirectory;

        public LevelStorageAccess(Path levelDirectory) {
            this.levelDirectory = levelDirectory;
        }

        public Path getLevelPath(LevelResource resource) {
            return levelDirectory.resolve(resource.id);
        }

        public Path getDimensionPath(ResourceKey<Level> dimension) {
            return DimensionType.getStorageFolder(dimension, levelDirectory);
        }
    }
}
