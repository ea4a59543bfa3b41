// Stand-in for Minecraft's Mth: the math helpers the mod calls.
package net.minecraft.util;

/**
 * Static helpers for fractional part, floor, clamping, linear interpolation and square root.
 */
public class Mth {
    public static double frac(double v) { return v - Math.floor(v); }

    public static float frac(float v) { return v - (float) Math.floor(v); }

    public static int floor(double v) { return (int) Math.floor(v); }

    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }

    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    public static int clamp(int v, int min, int max) { return v < min ? min : Math.min(v, max); }

    public static float lerp(float t, float a, float b) { return a + t * (b - a); }

    public static double lerp(double t, double a, double b) { return a + t * (b - a); }

    public static float sqrt(float v) { return (float) Math.sqrt(v); }
}
