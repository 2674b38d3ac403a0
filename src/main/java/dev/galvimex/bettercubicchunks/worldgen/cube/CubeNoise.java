package dev.galvimex.bettercubicchunks.worldgen.cube;

import java.util.SplittableRandom;

/**
 * Seeded 3D gradient noise for the cube-world terrain. {@link #noise} is one octave in about
 * [-1, 1]; {@link #fbm} sums the octaves, each at twice the frequency and half the weight of the
 * last, and divides by the summed weights so it stays in the same range. The same seed and salt
 * always give the same field, and an instance never changes after it is built, so one is shared by
 * every thread.
 */
public final class CubeNoise {

    /** One shuffled table of 0..255 per octave, written twice so lookups need no wrap. */
    private final int[][] tables;

    public CubeNoise(long seed, int salt, int octaves) {
        this.tables = new int[Math.max(1, octaves)][];
        SplittableRandom random = new SplittableRandom(seed ^ (salt * 0x9E3779B97F4A7C15L));
        for (int octave = 0; octave < this.tables.length; octave++) {
            int[] table = new int[512];
            for (int i = 0; i < 256; i++) {
                table[i] = i;
            }
            for (int i = 255; i > 0; i--) {
                int j = random.nextInt(i + 1);
                int swap = table[i];
                table[i] = table[j];
                table[j] = swap;
            }
            System.arraycopy(table, 0, table, 256, 256);
            this.tables[octave] = table;
        }
    }

    /** The first octave alone. */
    public double noise(double x, double y, double z) {
        return sample(this.tables[0], x, y, z);
    }

    /** All octaves summed and normalised. */
    public double fbm(double x, double y, double z) {
        double sum = 0.0;
        double weight = 1.0;
        double weights = 0.0;
        double frequency = 1.0;
        for (int[] table : this.tables) {
            sum += weight * sample(table, x * frequency, y * frequency, z * frequency);
            weights += weight;
            weight *= 0.5;
            frequency *= 2.0;
        }
        return sum / weights;
    }

    /** 0 below {@code edge0}, 1 above {@code edge1}, a smooth S-curve between. */
    public static double smoothstep(double edge0, double edge1, double x) {
        double t = Math.clamp((x - edge0) / (edge1 - edge0), 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    private static double sample(int[] table, double x, double y, double z) {
        double fx = Math.floor(x);
        double fy = Math.floor(y);
        double fz = Math.floor(z);
        int ix = (int) fx & 255;
        int iy = (int) fy & 255;
        int iz = (int) fz & 255;
        double dx = x - fx;
        double dy = y - fy;
        double dz = z - fz;
        double u = fade(dx);
        double v = fade(dy);
        double w = fade(dz);
        int a = table[ix] + iy;
        int b = table[ix + 1] + iy;
        int aa = table[a] + iz;
        int ab = table[a + 1] + iz;
        int ba = table[b] + iz;
        int bb = table[b + 1] + iz;
        double x00 = lerp(u, gradient(table[aa], dx, dy, dz), gradient(table[ba], dx - 1, dy, dz));
        double x10 = lerp(u, gradient(table[ab], dx, dy - 1, dz), gradient(table[bb], dx - 1, dy - 1, dz));
        double x01 = lerp(u, gradient(table[aa + 1], dx, dy, dz - 1), gradient(table[ba + 1], dx - 1, dy, dz - 1));
        double x11 = lerp(u, gradient(table[ab + 1], dx, dy - 1, dz - 1), gradient(table[bb + 1], dx - 1, dy - 1, dz - 1));
        return lerp(w, lerp(v, x00, x10), lerp(v, x01, x11));
    }

    private static double fade(double t) {
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    private static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    /** Dot product with one of twelve edge directions of a cube, picked by the hash. */
    private static double gradient(int hash, double x, double y, double z) {
        int h = hash & 15;
        double p = h < 8 ? x : y;
        double q = h < 4 ? y : (h == 12 || h == 14 ? x : z);
        return ((h & 1) == 0 ? p : -p) + ((h & 2) == 0 ? q : -q);
    }
}
