// Stand-in for Minecraft's ServerPlayer: a player on the server, with the payloads sent to it.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

import java.util.function.Consumer;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    /** Where payloads sent to this player go: the host joins it to the player's client. */
    public Consumer<CustomPacketPayload> connection = payload -> { };
    /** Where messages to this player go; printed unless the player is remote. */
    public Consumer<Component> messageSink = message -> System.out.println(message.getString());

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    public ServerLevel serverLevel() { return (ServerLevel) level; }

    @Override
    public void sendSystemMessage(Component message) { messageSink.accept(message); }

    public boolean hasPermissions(int level) { return server.getPlayerList().isOp(getGameProfile()) && level <= 4; }
}
