// Stand-in for Minecraft's ItemStack: an item and a count; EMPTY holds nothing.
package net.minecraft.world.item;

public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final Item item;
    private final int count;

    public ItemStack(Item item, int count) { this.item = item; this.count = count; }

    public ItemStack(Item item) { this(item, 1); }

    public boolean isEmpty() { return item == null || count <= 0; }

    public Item getItem() { return item; }

}
