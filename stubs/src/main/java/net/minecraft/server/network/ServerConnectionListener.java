// Stand-in for Minecraft's ServerConnectionListener: players join over a loopback TCP port. A joining
// client says its name and its payload channel versions; a mismatch is refused with a message.
// Joined players are ops; their chat commands run on the server thread, and payloads, messages,
// the clock and PMWeather's storms are sent back.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;
import dev.protomanly.pmweather.event.GameBusEvents;
import dev.protomanly.pmweather.weather.Storm;
import dev.protomanly.pmweather.weather.WeatherHandler;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class ServerConnectionListener {
    private final MinecraftServer server;
    private final Consumer<Runnable> onServerThread;
    private final Map<ServerPlayer, Connection> remote = new ConcurrentHashMap<>();

    public ServerConnectionListener(MinecraftServer server, Consumer<Runnable> onServerThread) {
        this.server = server;
        this.onServerThread = onServerThread;
    }

    public void start(int port) throws IOException {
        // Blocking sockets on the loopback address, with one thread per connection; Minecraft's
        // listener runs on Netty channels and binds the configured address.
        ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket s = socket.accept();
                    new Thread(() -> handle(s), "Connection").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "Server listener");
        accept.setDaemon(true);
        accept.start();
        System.out.println("Listening for players on localhost:" + socket.getLocalPort());
    }

    private void handle(Socket socket) {
        try (Connection c = new Connection(socket)) {
            FriendlyByteBuf hello = c.read().buf();
            String name = hello.readUtf(16);
            Map<String, String> versions = new HashMap<>();
            for (int n = hello.readVarInt(); n > 0; n--) versions.put(hello.readUtf(), hello.readUtf());
            String refusal = NetworkRegistry.checkVersions(versions);
            if (refusal != null) {
                c.send(Connection.REFUSE, b -> b.writeUtf(refusal));
                System.out.println(name + " was refused: " + refusal);
                return;
            }
            c.send(Connection.WELCOME, b -> { });
            // The UUID hashes only the name's bytes, unlike Minecraft's offline players, whose
            // UUID hashes "OfflinePlayer:" plus the name.
            ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
            onServerThread.accept(() -> join(player, c));
            try {
                while (true) {
                    Connection.Frame f = c.read();
                    if (f.kind() == Connection.CHAT) {
                        String line = f.buf().readUtf();
                        // Every chat line runs as a command at level 4, whereas Minecraft treats a
                        // line without a slash as chat and uses the player's own permission level.
                        onServerThread.accept(() -> server.getCommands().performPrefixedCommand(
                            new CommandSourceStack(server, player.serverLevel(), player, 4, player::sendSystemMessage), line));
                    }
                }
            } catch (IOException e) {
                onServerThread.accept(() -> leave(player));
            }
        } catch (IOException e) {
            System.err.println("Connection failed: " + e);
        }
    }

    private void join(ServerPlayer player, Connection c) {
        ServerLevel level = server.overworld();
        player.connection = payload -> c.send(Connection.PAYLOAD, b -> {
            b.writeUtf(payload.type().id().toString());
            NetworkRegistry.get(payload.type().id()).encode(b, payload);
        });
        player.messageSink = message -> c.send(Connection.MESSAGE, b -> b.writeUtf(message.getString()));
        player.setPos(0.5, level.getSeaLevel() + 1, 0.5);
        // Each joining player is made op here; Minecraft ops nobody on join.
        server.getPlayerList().op(player.getGameProfile());
        level.players().add(player);
        server.getPlayerList().getPlayers().add(player);
        remote.put(player, c);
        System.out.println(player.getGameProfile().getName() + " joined the game");
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        sendWorld(player, c);
    }

    private void leave(ServerPlayer player) {
        remote.remove(player);
        player.serverLevel().players().remove(player);
        server.getPlayerList().getPlayers().remove(player);
        System.out.println(player.getGameProfile().getName() + " left the game");
    }

    /** Every second: each remote player gets the clock and PMWeather's storms. */
    public void tick() {
        if (server.getTickCount() % 20 == 0) remote.forEach(this::sendWorld);
    }

    private void sendWorld(ServerPlayer player, Connection c) {
        ServerLevel level = server.overworld();
        c.send(Connection.TIME, b -> {
            b.writeLong(level.getDayTime());
            b.writeLong(level.getGameTime());
        });
        WeatherHandler handler = GameBusEvents.MANAGERS.get(Level.OVERWORLD);
        var storms = handler == null ? java.util.List.<Storm>of() : handler.getStorms();
        c.send(Connection.STORMS, b -> {
            b.writeVarInt(storms.size());
            for (Storm s : storms) {
                b.writeUtf(s.stormType.getName());
                b.writeDouble(s.position.x);
                b.writeDouble(s.position.z);
                b.writeVarInt(s.stage);
                b.writeVarInt(s.energy);
                b.writeVarInt(s.windspeed);
                b.writeFloat(s.rainIntensity);
            }
        });
    }
}
