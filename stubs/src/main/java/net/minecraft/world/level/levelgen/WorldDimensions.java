// Stand-in for Minecraft's WorldDimensions, not the real one: a new world's dimensions by key; the overworld generator can be swapped.
package net.minecraft.world.level.levelgen;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.LevelStem;

public record WorldDimensions(Map<ResourceKey<LevelStem>, LevelStem> dimensions) {
    public ChunkGenerator overworld() {
        LevelStem stem = dimensions.get(LevelStem.OVERWORLD);
        return stem == null ? null : stem.generator();
    }

    public WorldDimensions replaceOverworldGenerator(HolderLookup.Provider registries, ChunkGenerator generator) {
        Map<ResourceKey<LevelStem>, LevelStem> replaced = new LinkedHashMap<>(dimensions);
        LevelStem old = dimensions.get(LevelStem.OVERWORLD);
        replaced.put(LevelStem.OVERWORLD, new LevelStem(old == null ? null : old.type(), generator));
        return new WorldDimensions(replaced);
    }
}
