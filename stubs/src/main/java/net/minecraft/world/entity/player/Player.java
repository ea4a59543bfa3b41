// Stand-in for Minecraft's Player: a named entity holding an item in its main hand.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.util.Either;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Unit;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Player extends Entity {
    private final GameProfile gameProfile;
    private ItemStack mainHand = ItemStack.EMPTY;
    private boolean sleeping;

    public enum BedSleepingProblem { NOT_POSSIBLE_HERE, NOT_POSSIBLE_NOW, TOO_FAR_AWAY, OBSTRUCTED, OTHER_PROBLEM, NOT_SAFE }

    public Player(Level level, GameProfile gameProfile) {
        super(level);
        this.gameProfile = gameProfile;
    }

    public GameProfile getGameProfile() { return gameProfile; }

    public ItemStack getMainHandItem() { return mainHand; }

    public void setMainHandItem(ItemStack stack) { mainHand = stack == null ? ItemStack.EMPTY : stack; }

    public boolean isSleeping() { return sleeping; }

    public void stopSleeping() { sleeping = false; }

    /** Lies down in the bed at pos: refused in the day, otherwise the player sleeps. */
    public Either<BedSleepingProblem, Unit> startSleepInBed(BlockPos pos) {
        if (level.isDay()) return Either.left(BedSleepingProblem.NOT_POSSIBLE_NOW);
        sleeping = true;
        setPos(pos.getX() + 0.5, pos.getY() + 0.6, pos.getZ() + 0.5);
        return Either.right(Unit.INSTANCE);
    }

    /** A message on the action bar (overlay) or in chat; the host prints both. */
    public void displayClientMessage(Component message, boolean overlay) { sendSystemMessage(message); }

    /** Messages to a player; the host prints them. */
    public void sendSystemMessage(Component message) {
        System.out.println(message.getString());
    }
}
