// Stand-in for Minecraft's Mth, not the real one: small math helpers.
package net.minecraft.util;

import java.util.stream.IntStream;

public final class Mth {
    private Mth() {
    }

    public static float sin(float value) {
        return (float) Math.sin(value);
    }

    public static float cos(float value) {
        return (float) Math.cos(value);
    }

    public static int floor(double value) {
        return (int) Math.floor(value);
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static boolean equal(double a, double b) {
        return Math.abs(b - a) < 1.0E-5;
    }

    public static float wrapDegrees(float degrees) {
        float d = degrees % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }

    public static float lerp(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    public static IntStream outFromOrigin(int origin, int min, int max, int step) {
        if (origin < min || origin > max || step < 1) return IntStream.empty();
        IntStream.Builder out = IntStream.builder();
        out.add(origin);
        for (long d = step; origin - d >= min || origin + d <= max; d += step) {
            if (origin + d <= max) out.add((int) (origin + d));
            if (origin - d >= min) out.add((int) (origin - d));
        }
        return out.build();
    }
}
