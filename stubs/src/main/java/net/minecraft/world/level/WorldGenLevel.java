// Stand-in for Minecraft's WorldGenLevel, not the real one: a writable level during generation.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface WorldGenLevel extends LevelAccessor {
    ServerLevel getLevel();
}
