// Stand-in for Minecraft's WorldCreationContext, not the real one: the dimensions picked for a new world and the registries they use.
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.BiFunction;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.levelgen.WorldDimensions;

public record WorldCreationContext(WorldDimensions selectedDimensions, RegistryAccess.Frozen worldgenLoadContext) {
    public WorldCreationContext withDimensions(DimensionsUpdater updater) {
        return new WorldCreationContext(updater.apply(worldgenLoadContext, selectedDimensions), worldgenLoadContext);
    }

    public interface DimensionsUpdater extends BiFunction<RegistryAccess.Frozen, WorldDimensions, WorldDimensions> {
    }
}
