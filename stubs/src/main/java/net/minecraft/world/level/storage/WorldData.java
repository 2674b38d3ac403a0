// Stand-in for Minecraft's WorldData, not the real one: a world's saved settings; only its generation options.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.levelgen.WorldOptions;

public interface WorldData {
    WorldOptions worldGenOptions();
}
