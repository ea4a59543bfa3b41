// Stand-in for Minecraft's CommandSourceStack: who runs a command (console or player), with what
// permission, and where its replies go.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Holds the command's server, level, player, permission level and reply sink, all fixed at
 * construction.
 */
public class CommandSourceStack implements SharedSuggestionProvider {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final ServerPlayer player;
    private final int permissionLevel;
    private final Consumer<Component> output;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, ServerPlayer player,
                              int permissionLevel, Consumer<Component> output) {
        this.server = server;
        this.level = level;
        this.player = player;
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    public MinecraftServer getServer() { return server; }

    public ServerLevel getLevel() { return level; }

    /** Null for the console. */
    public ServerPlayer getPlayer() { return player; }

    public Entity getEntity() { return player; }

    public boolean hasPermission(int level) { return permissionLevel >= level; }

    /**
     * Unlike Minecraft, broadcastToOps is ignored here, so the message goes only to this source's
     * output.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) { output.accept(message.get()); }

    public void sendFailure(Component message) {
        output.accept(Component.literal("").append(message).withStyle(Style.EMPTY.withColor(TextColor.fromRgb(0xFF5555))));
    }

    public void sendSystemMessage(Component message) { output.accept(message); }
}
