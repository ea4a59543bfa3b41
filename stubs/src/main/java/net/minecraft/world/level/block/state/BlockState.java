// Stand-in for Minecraft's BlockState: a block with its property values.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public final class BlockState {
    private final Block block;
    private final Map<IntegerProperty, Integer> values;

    public BlockState(Block block, Map<IntegerProperty, Integer> values) {
        this.block = block;
        this.values = Map.copyOf(values);
    }

    public Block getBlock() { return block; }

    public boolean is(Block b) { return block == b; }

    public boolean isAir() { return block == net.minecraft.world.level.block.Blocks.AIR; }

    public boolean hasProperty(IntegerProperty p) { return values.containsKey(p); }

    public int getValue(IntegerProperty p) {
        Integer v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p.name() + " as it does not exist in " + block);
        return v;
    }

    public BlockState setValue(IntegerProperty p, int value) {
        if (value < p.min() || value > p.max()) {
            throw new IllegalArgumentException("Cannot set property " + p.name() + " to " + value);
        }
        Map<IntegerProperty, Integer> copy = new HashMap<>(values);
        copy.put(p, value);
        return new BlockState(block, copy);
    }

    @Override public boolean equals(Object o) { return o instanceof BlockState s && s.block == block && s.values.equals(values); }

    @Override public int hashCode() { return block.hashCode() * 31 + values.hashCode(); }

    /** As a command writes it: the block id, then any layers value in brackets. */
    @Override public String toString() {
        StringBuilder sb = new StringBuilder(net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(block).toString());
        values.forEach((p, v) -> sb.append('[').append(p.name()).append('=').append(v).append(']'));
        return sb.toString();
    }

    /** Direction-valued properties, kept apart from the integer ones. */
    private final Map<DirectionProperty, Direction> directions = new HashMap<>();

    public boolean hasProperty(DirectionProperty p) { return directions.containsKey(p); }

    public Direction getValue(DirectionProperty p) {
        Direction d = directions.get(p);
        if (d == null) throw new IllegalArgumentException("Cannot get property " + p.name() + " as it does not exist in " + block);
        return d;
    }

    public BlockState setValue(DirectionProperty p, Direction value) {
        BlockState copy = new BlockState(block, values);
        copy.directions.putAll(directions);
        copy.directions.put(p, value);
        return copy;
    }
}
