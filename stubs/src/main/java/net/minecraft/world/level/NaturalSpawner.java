// Stand-in for Minecraft's NaturalSpawner, not the real one: each spawn cycle, a random position per ticking column, and a plain mob put there while the game's monster cap allows; no spawn rules.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

public final class NaturalSpawner {
    private static final int MAGIC_NUMBER = 17 * 17;
    private static final int MONSTER_CAP = 70;

    private NaturalSpawner() {
    }

    /** Spawns for one ticking column of {@code spawnableChunkCount}: a mob at the column's random position, if that lies in the world. */
    public static void spawnForChunk(ServerLevel level, LevelChunk chunk, int spawnableChunkCount) {
        if (level.getEntities(EntityType.ZOMBIE, mob -> true).size() >= MONSTER_CAP * spawnableChunkCount / MAGIC_NUMBER) return;
        BlockPos pos = getRandomPosWithin(level, chunk);
        if (pos.getY() < level.getMinBuildHeight() + 1) return;
        Mob mob = EntityType.ZOMBIE.create(level);
        mob.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        level.addFreshEntity(mob);
    }

    private static BlockPos getRandomPosWithin(Level level, LevelChunk chunk) {
        ChunkPos chunkPos = chunk.getPos();
        int x = chunkPos.getMinBlockX() + level.random.nextInt(16);
        int z = chunkPos.getMinBlockZ() + level.random.nextInt(16);
        int top = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) + 1;
        return new BlockPos(x, Mth.randomBetweenInclusive(level.random, level.getMinBuildHeight(), top), z);
    }
}
