// Stand-in for Minecraft's ServerLevelData, not the real one: a server world's saved settings; only its spawn.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

public interface ServerLevelData {
    void setSpawn(BlockPos spawnPoint, float spawnAngle);
}
