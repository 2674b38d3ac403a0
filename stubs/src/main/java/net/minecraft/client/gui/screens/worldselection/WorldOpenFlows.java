// Stand-in for Minecraft's WorldOpenFlows, not the real one: opens and creates single-player worlds; starts no server here.
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.LevelStorageSource;

public class WorldOpenFlows {
    private final Minecraft minecraft;
    private final LevelStorageSource levelSource;

    public WorldOpenFlows(Minecraft minecraft, LevelStorageSource levelSource) {
        this.minecraft = minecraft;
        this.levelSource = levelSource;
    }

    /**
     * Empty here: nothing loads and onFail never runs; Minecraft runs it when the save won't open.
     */
    public void openWorld(String levelId, Runnable onFail) {
    }

    public void createFreshLevel(String levelName, LevelSettings levelSettings, WorldOptions worldOptions,
            Function<RegistryAccess, WorldDimensions> dimensionsGetter, Screen lastScreen) {
    }
}
