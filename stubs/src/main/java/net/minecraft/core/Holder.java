// Stand-in for Minecraft's Holder: a direct reference to a registry value.
package net.minecraft.core;

public record Holder<T>(T value) {
    public static <T> Holder<T> direct(T value) { return new Holder<>(value); }
}
