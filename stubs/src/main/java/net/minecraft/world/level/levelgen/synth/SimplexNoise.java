// Stand-in for Minecraft's SimplexNoise: smooth, seeded 3D gradient noise in [-1, 1] (a plain
// lattice-gradient noise with smoothstep blending, not the simplex grid).
package net.minecraft.world.level.levelgen.synth;

import net.minecraft.util.RandomSource;

/**
 * Values differ from Minecraft's for the same seed: no random offsets are drawn, two arguments
 * give the 3D noise at z 0, and results are clamped.
 */
public class SimplexNoise {
    private final int[] perm = new int[512];

    public SimplexNoise(RandomSource random) {
        int[] p = new int[256];
        for (int i = 0; i < 256; i++) p[i] = i;
        for (int i = 255; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = p[i]; p[i] = p[j]; p[j] = t;
        }
        for (int i = 0; i < 512; i++) perm[i] = p[i & 255];
    }

    public double getValue(double x, double y) { return getValue(x, y, 0.0); }

    public double getValue(double x, double y, double z) {
        int xi = (int) Math.floor(x), yi = (int) Math.floor(y), zi = (int) Math.floor(z);
        double xf = x - xi, yf = y - yi, zf = z - zi;
        double u = fade(xf), v = fade(yf), w = fade(zf);
        double result = 0;
        for (int c = 0; c < 8; c++) {
            int dx = c & 1, dy = (c >> 1) & 1, dz = (c >> 2) & 1;
            int h = perm[perm[perm[(xi + dx) & 255] + ((yi + dy) & 255)] + ((zi + dz) & 255)];
            double g = grad(h, xf - dx, yf - dy, zf - dz);
            result += g * (dx == 1 ? u : 1 - u) * (dy == 1 ? v : 1 - v) * (dz == 1 ? w : 1 - w);
        }
        return Math.max(-1.0, Math.min(1.0, result));
    }

    private static double fade(double t) { return t * t * (3 - 2 * t); }

    /** Dot product with one of twelve edge directions of a cube. */
    private static double grad(int hash, double x, double y, double z) {
        return switch (hash % 12) {
            case 0 -> x + y; case 1 -> -x + y; case 2 -> x - y; case 3 -> -x - y;
            case 4 -> x + z; case 5 -> -x + z; case 6 -> x - z; case 7 -> -x - z;
            case 8 -> y + z; case 9 -> -y + z; case 10 -> y - z; default -> -y - z;
        };
    }
}
