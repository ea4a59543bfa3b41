// Stand-in for Minecraft's Block: a block kind with a display name and a default state.
package net.minecraft.world.level.block;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    public static final int UPDATE_CLIENTS = 2;

    private final String displayName;
    private final BlockState defaultState;

    public Block(String displayName) {
        this.displayName = displayName;
        this.defaultState = new BlockState(this, java.util.Map.of());
    }

    public MutableComponent getName() { return Component.literal(displayName); }

    public BlockState defaultBlockState() { return defaultState; }

    @Override public String toString() { return "Block{" + displayName + "}"; }
}
