// Stand-in for Minecraft's WeightedEntry, not the real one: something with a weight, and a value wrapped with one.
package net.minecraft.util.random;

public interface WeightedEntry {
    Weight getWeight();

    static <T> Wrapper<T> wrap(T data, int weight) {
        return new Wrapper<>(data, Weight.of(weight));
    }

    record Wrapper<T>(T data, Weight weight) implements WeightedEntry {
        @Override
        public Weight getWeight() {
            return weight;
        }
    }
}
