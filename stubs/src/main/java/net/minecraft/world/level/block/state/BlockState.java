// Stand-in for Minecraft's BlockState: a block with its property values (layers, facing).
package net.minecraft.world.level.block.state;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * States here are fresh copies compared by value, not Minecraft's shared instances compared by
 * identity.
 */
public final class BlockState {
    private final Block block;
    /** Keyed by IntegerProperty or DirectionProperty. */
    private final Map<Object, Object> values;

    public BlockState(Block block, Map<Object, Object> values) {
        this.block = block;
        this.values = Map.copyOf(values);
    }

    public Block getBlock() { return block; }

    public boolean is(Block b) { return block == b; }

    public boolean isAir() { return block == Blocks.AIR; }

    public boolean hasProperty(IntegerProperty p) { return values.containsKey(p); }

    public boolean hasProperty(DirectionProperty p) { return values.containsKey(p); }

    public int getValue(IntegerProperty p) { return (Integer) value(p, p.name()); }

    public Direction getValue(DirectionProperty p) { return (Direction) value(p, p.name()); }

    public BlockState setValue(IntegerProperty p, int value) {
        if (value < p.min() || value > p.max()) {
            throw new IllegalArgumentException("Cannot set property " + p.name() + " to " + value);
        }
        return with(p, value);
    }

    public BlockState setValue(DirectionProperty p, Direction value) { return with(p, value); }

    private Object value(Object property, String name) {
        Object v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + name + " as it does not exist in " + block);
        return v;
    }

    /**
     * Adds even a property the block lacks, where Minecraft throws.
     */
    private BlockState with(Object property, Object value) {
        Map<Object, Object> copy = new HashMap<>(values);
        copy.put(property, value);
        return new BlockState(block, copy);
    }

    @Override public boolean equals(Object o) { return o instanceof BlockState s && s.block == block && s.values.equals(values); }

    @Override public int hashCode() { return block.hashCode() * 31 + values.hashCode(); }

    /** As a command writes it: the block id, then any layers value in brackets. */
    @Override public String toString() {
        // Directions are left out here, and each number gets its own brackets, unlike a command's
        // single comma-separated list.
        StringBuilder sb = new StringBuilder(BuiltInRegistries.BLOCK.getKey(block).toString());
        values.forEach((p, v) -> {
            if (p instanceof IntegerProperty ip) sb.append('[').append(ip.name()).append('=').append(v).append(']');
        });
        return sb.toString();
    }
}
