// Stand-in for Minecraft's EntityType, not the real one: names a kind of entity and makes one.
package net.minecraft.world.entity;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<Mob> ZOMBIE = new EntityType<>(Mob::new);
    private final EntityFactory<T> factory;

    public EntityType(EntityFactory<T> factory) {
        this.factory = factory;
    }

    public T create(Level level) {
        return factory.create(this, level);
    }

    public static Stream<Entity> loadEntitiesRecursive(List<? extends Tag> tags, Level level) {
        return Stream.empty();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
