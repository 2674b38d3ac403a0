// Stand-in for Minecraft's EntityType, not the real one: names a kind of entity.
package net.minecraft.world.entity;

public class EntityType<T extends Entity> {
}
