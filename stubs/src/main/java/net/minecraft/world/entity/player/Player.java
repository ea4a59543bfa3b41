// Stand-in for Minecraft's Player: a named entity holding an item in its main hand.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Player extends Entity {
    private final GameProfile gameProfile;
    private ItemStack mainHand = ItemStack.EMPTY;

    public Player(Level level, GameProfile gameProfile) {
        super(level);
        this.gameProfile = gameProfile;
    }

    public GameProfile getGameProfile() { return gameProfile; }

    public ItemStack getMainHandItem() { return mainHand; }

    public void setMainHandItem(ItemStack stack) { mainHand = stack == null ? ItemStack.EMPTY : stack; }

    /** Messages to a player; the host prints them. */
    public void sendSystemMessage(Component message) {
        System.out.println("[to " + gameProfile.getName() + "] " + message.getString());
    }
}
