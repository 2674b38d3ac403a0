// Stand-in for Minecraft's GameRules, not the real one: integer rules answer their defaults.
package net.minecraft.world.level;

public class GameRules {
    public static final Key<IntegerValue> RULE_SPAWN_CHUNK_RADIUS = new Key<>(2);
    public static final Key<IntegerValue> RULE_RANDOMTICKING = new Key<>(3);

    public int getInt(Key<IntegerValue> key) {
        return key.defaultValue;
    }

    public static final class Key<T> {
        private final int defaultValue;

        private Key(int defaultValue) {
            this.defaultValue = defaultValue;
        }
    }

    public static class IntegerValue {
    }
}
