// Stand-in for Minecraft's DirectionProperty: a named block-state value that is a direction.
package net.minecraft.world.level.block.state.properties;

public record DirectionProperty(String name) {
    public static DirectionProperty create(String name) { return new DirectionProperty(name); }
}
