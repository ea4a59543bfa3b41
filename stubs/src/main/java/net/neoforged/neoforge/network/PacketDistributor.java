// Stand-in for NeoForge's PacketDistributor: hands payloads to players' connections.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class PacketDistributor {
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        player.connection.accept(payload);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no running server this returns silently; NeoForge's throws instead.
        if (server == null) return;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) sendToPlayer(p, payload);
    }
}
