// Stand-in for Minecraft's Mth, not the real one: small math helpers.
package net.minecraft.util;

import java.util.stream.IntStream;

public final class Mth {
    public static final float DEG_TO_RAD = (float) Math.PI / 180.0F;

    private Mth() {
    }

    public static int randomBetweenInclusive(RandomSource random, int min, int max) {
        return random.nextInt(max - min + 1) + min;
    }

    /**
     * Exact Math.sin and Math.cos here, unlike Minecraft, which reads a precomputed lookup table,
     * so results can differ slightly.
     */
    public static float sin(float value) {
        return (float) Math.sin(value);
    }

    public static float cos(float value) {
        return (float) Math.cos(value);
    }

    public static int ceil(double value) {
        return (int) Math.ceil(value);
    }

    public static int floor(double value) {
        return (int) Math.floor(value);
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float clamp(float value, float min, float max) {
        return Math.min(Math.max(value, min), max);
    }

    public static double clamp(double value, double min, double max) {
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

    public static int floorDiv(int a, int b) {
        return Math.floorDiv(a, b);
    }

    public static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    public static double lerp2(double dx, double dy, double x00, double x10, double x01, double x11) {
        return lerp(dy, lerp(dx, x00, x10), lerp(dx, x01, x11));
    }

    public static int positiveModulo(int x, int y) {
        return Math.floorMod(x, y);
    }

    public static double lerp3(double dx, double dy, double dz, double x000, double x100, double x010, double x110,
            double x001, double x101, double x011, double x111) {
        return lerp(dz, lerp2(dx, dy, x000, x100, x010, x110), lerp2(dx, dy, x001, x101, x011, x111));
    }
}
