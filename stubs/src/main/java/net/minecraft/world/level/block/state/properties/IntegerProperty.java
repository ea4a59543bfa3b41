// Stand-in for Minecraft's IntegerProperty: a named block-state value within a range.
package net.minecraft.world.level.block.state.properties;

public record IntegerProperty(String name, int min, int max) {
    public static IntegerProperty create(String name, int min, int max) { return new IntegerProperty(name, min, max); }
}
