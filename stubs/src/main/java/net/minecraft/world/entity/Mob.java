// Stand-in for Minecraft's Mob, not the real one: a mob that natural spawning puts in the world; no AI, it stays where it was put.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }
}
