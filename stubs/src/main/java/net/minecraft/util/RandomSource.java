// Stand-in for Minecraft's RandomSource, not the real one: a seeded java.util.Random.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /**
     * Seeds from the bare nanosecond clock, not from the game's own unique-seed generator.
     */
    static RandomSource create() {
        return create(System.nanoTime());
    }

    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public int nextInt(int bound) {
                return random.nextInt(bound);
            }

            @Override
            public long nextLong() {
                return random.nextLong();
            }

            @Override
            public float nextFloat() {
                return random.nextFloat();
            }
        };
    }

    int nextInt(int bound);

    long nextLong();

    float nextFloat();
}
