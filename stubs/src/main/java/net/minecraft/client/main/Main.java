// Stand-in for the client's start (the host's part): singleplayer, with the integrated server on
// its own thread and the client on the main thread, one local player who is op joining the
// overworld; or, with "connect [host] [port]", a client joined to a dedicated server (default
// localhost:25565). Standard input carries chat commands ("/...") and host verbs for what a player
// does with mouse and keys: hold <block>|nothing, use x y z, sleep x y z, place viewer|metar|radar
// x y z (singleplayer only), tick <n>, frame, quit.
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;
import dev.protomanly.pmweather.block.ModBlocks;
import dev.protomanly.pmweather.block.entity.RadarBlockEntity;
import dev.protomanly.pmweather.block.entity.SoundingViewerBlockEntity;
import dev.protomanly.pmweather.block.entity.WeatherPlatformBlockEntity;
import dev.protomanly.pmweather.event.GameBusClientEvents;
import dev.protomanly.pmweather.event.GameBusEvents;
import dev.protomanly.pmweather.render.RadarRenderer;
import dev.protomanly.pmweather.render.SoundingViewerRenderer;
import dev.protomanly.pmweather.shaders.ModShaders;
import dev.protomanly.pmweather.weather.Storm;
import dev.protomanly.pmweather.weather.WeatherHandler;
import dev.protomanly.pmweather.weather.storms.StormSpawnProperties;
import dev.protomanly.pmweather.weather.storms.StormType;
import dev.protomanly.pmweather.weather.storms.StormTypes;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.net.Socket;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;

public class Main {
    private static final GameProfile PROFILE = new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes()), "Player");
    private static final double VIEW_DISTANCE = 64.0;

    private final BlockingQueue<Runnable> serverTasks = new LinkedBlockingQueue<>();
    private final BlockingQueue<Runnable> clientTasks = new LinkedBlockingQueue<>();
    private final Minecraft mc = new Minecraft();
    /** Lets payload handlers queue work on the client thread; a failure in it is printed. */
    private final IPayloadContext context = task -> {
        CompletableFuture<Void> work = CompletableFuture.runAsync(task, clientTasks::add);
        work.exceptionally(t -> {
            t.printStackTrace();
            return null;
        });
        return work;
    };
    private WeatherHandler clientWeather;
    private Connection remote;
    private final RadarRenderer radarRenderer = new RadarRenderer();
    private final SoundingViewerRenderer<BlockEntity> viewerRenderer = new SoundingViewerRenderer<>();
    private Thread serverThread;
    private volatile MinecraftServer server;
    private ServerPlayer serverPlayer;
    private int renderTick;

    public static void main(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        Main client = args.length > 0 && args[0].equals("connect")
            ? joinServer(args.length > 1 ? args[1] : "localhost", args.length > 2 ? Integer.parseInt(args[2]) : 25565,
                null)
            : startSingleplayer(Path.of(""));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (java.io.IOException e) {
                System.err.println("Input read failed: " + e);
            }
            lines.add("quit");
        }, "Input");
        reader.setDaemon(true);
        reader.start();
        // The client ticks 20 times a second, handling what the player typed between ticks.
        while (true) {
            String line = lines.poll(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (line == null) {
                client.tick(1);
                continue;
            }
            if (!client.handle(line.trim())) break;
        }
        client.leave();
        System.exit(0);
    }

    /** Loads the mods for the client, starts the integrated server on its own thread and joins it. */
    public static Main startSingleplayer(Path gameDir) throws Exception {
        net.minecraft.server.Main.loadMods(Dist.CLIENT);
        return new Main(gameDir);
    }

    /**
     * Loads the mods for the client and joins a dedicated server, saying the channel versions
     * given (ours when null); a refusal is thrown with the server's message.
     */
    public static Main joinServer(String host, int port, Map<String, String> versions) throws Exception {
        net.minecraft.server.Main.loadMods(Dist.CLIENT);
        Connection c = new Connection(new Socket(host, port));
        Map<String, String> said = versions != null ? versions : NetworkRegistry.versions();
        c.send(Connection.HELLO, b -> {
            b.writeUtf(PROFILE.getName(), 16);
            b.writeVarInt(said.size());
            said.forEach((k, v) -> b.writeUtf(k).writeUtf(v));
        });
        Connection.Frame answer = c.read();
        if (answer.kind() == Connection.REFUSE) {
            c.close();
            throw new IllegalStateException("Disconnected: " + answer.buf().readUtf());
        }
        return new Main(c);
    }

    private Main(Connection c) {
        remote = c;
        joinLevel(DimensionType.OVERWORLD);
        Thread reader = new Thread(() -> {
            try {
                while (true) receive(c.read());
            } catch (java.io.IOException e) {
                System.out.println("Disconnected from the server");
            }
        }, "Network");
        reader.setDaemon(true);
        reader.start();
    }

    /** A frame from the server: a payload for the handler the mod registered, a message, the clock, or the storms. */
    private void receive(Connection.Frame f) {
        FriendlyByteBuf b = f.buf();
        switch (f.kind()) {
            case Connection.PAYLOAD -> NetworkRegistry.get(ResourceLocation.parse(b.readUtf())).receive(b, context);
            case Connection.MESSAGE -> System.out.println(b.readUtf());
            case Connection.TIME -> {
                long day = b.readLong(), game = b.readLong();
                clientTasks.add(() -> {
                    mc.level.setDayTime(day);
                    mc.level.setGameTime(game);
                });
            }
            case Connection.STORMS -> {
                List<Storm> storms = new java.util.ArrayList<>();
                for (int n = b.readVarInt(); n > 0; n--) {
                    StormType type = b.readUtf().equals("supercell") ? StormTypes.SUPERCELL : StormTypes.SQUALL;
                    Storm s = type.create(new StormSpawnProperties(clientWeather, mc.level, new Vec3(b.readDouble(), 0, b.readDouble()), 0));
                    s.stage = b.readVarInt();
                    s.energy = b.readVarInt();
                    s.windspeed = b.readVarInt();
                    s.rainIntensity = b.readFloat();
                    storms.add(s);
                }
                clientTasks.add(() -> {
                    clientWeather.getStorms().clear();
                    clientWeather.getStorms().addAll(storms);
                });
            }
            default -> { }
        }
    }

    private void joinLevel(DimensionType type) {
        mc.level = new ClientLevel(Level.OVERWORLD, type);
        mc.player = new LocalPlayer(mc.level, PROFILE);
        mc.player.setPos(0.5, mc.level.getSeaLevel() + 1, 0.5);
        clientWeather = new WeatherHandler(mc.level);
        GameBusClientEvents.weatherHandler = clientWeather;
    }

    private Main(Path gameDir) throws Exception {
        CompletableFuture<MinecraftServer> started = new CompletableFuture<>();
        serverThread = new Thread(() -> runServer(gameDir, started), "Server thread");
        serverThread.start();
        server = started.get();
        mc.setSingleplayerServer(server);
        joinLevel(server.overworld().dimensionType());
        onServer(() -> {
            ServerLevel level = server.overworld();
            serverPlayer = new ServerPlayer(server, level, PROFILE);
            server.getPlayerList().op(PROFILE);
            // Payloads reach the handler the mod registered; its work is queued on the client thread.
            serverPlayer.connection = payload -> NetworkRegistry.deliver(payload, context);
            serverPlayer.setPos(0.5, level.getSeaLevel() + 1, 0.5);
            level.players().add(serverPlayer);
            server.getPlayerList().getPlayers().add(serverPlayer);
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(serverPlayer));
            sendTime(server);
            return null;
        });
        tick(1);
    }

    /** The integrated server: ticks 20 times a second, runs queued work between ticks, and sends the clock every second. */
    private void runServer(Path gameDir, CompletableFuture<MinecraftServer> started) {
        try {
            MinecraftServer s = net.minecraft.server.Main.startServer(gameDir);
            started.complete(s);
            long next = System.nanoTime();
            while (s.isRunning()) {
                for (Runnable task; (task = serverTasks.poll()) != null; ) task.run();
                s.tickServer(() -> true);
                if (s.getTickCount() % 20 == 0) sendTime(s);
                next += 50_000_000L;
                long wait = next - System.nanoTime();
                if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                else next = System.nanoTime();
            }
            net.minecraft.server.Main.stopServer(s);
        } catch (Exception e) {
            started.completeExceptionally(e);
            e.printStackTrace();
        }
    }

    /** The server tells the client its clock (every second, on joining and after a command). */
    private void sendTime(MinecraftServer s) {
        long day = s.overworld().getDayTime(), game = s.overworld().getGameTime();
        clientTasks.add(() -> {
            mc.level.setDayTime(day);
            mc.level.setGameTime(game);
        });
    }

    /** Runs work on the server thread between its ticks and waits for the result. */
    public <T> T onServer(Callable<T> work) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        serverTasks.add(() -> {
            try {
                result.complete(work.call());
            } catch (Exception e) {
                result.completeExceptionally(e);
            }
        });
        return result.get();
    }

    public Minecraft minecraft() { return mc; }

    public MinecraftServer server() { return server; }

    /** One line of input; false when the player quits. */
    public boolean handle(String line) throws Exception {
        if (line.isEmpty()) return true;
        if (line.startsWith("/") && remote != null) {
            remote.send(Connection.CHAT, b -> b.writeUtf(line));
            return true;
        }
        if (remote != null && !line.matches("(tick|frame|quit)\\b.*")) {
            System.out.println("Only /commands, tick, frame and quit when joined to a server");
            return true;
        }
        if (line.startsWith("/")) {
            onServer(() -> {
                server.getCommands().performPrefixedCommand(
                    new CommandSourceStack(server, serverPlayer.serverLevel(), serverPlayer, 4, serverPlayer::sendSystemMessage), line);
                sendTime(server);
                return null;
            });
            tick(1);
            return true;
        }
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "hold" -> hold(w.length > 1 ? w[1] : "nothing");
            case "use" -> use(pos(w, 1));
            case "sleep" -> {
                var result = onServer(() -> serverPlayer.startSleepInBed(pos(w, 1)));
                System.out.println(result.left().map(p -> "You can't sleep now: " + p).orElse("You lie down in the bed"));
            }
            case "place" -> place(w[1], pos(w, 2));
            case "tick" -> tick(Integer.parseInt(w[1]));
            case "frame" -> System.out.println(FrameRecord.describe() + String.format("%nSky angle: %.4f (dayTime %d)",
                mc.level.dimensionType().timeOfDay(mc.level.getDayTime()), mc.level.getDayTime()));
            case "quit" -> { return false; }
            default -> System.out.println("Unknown input: " + line
                + " (try /<command>, hold, use, sleep, place, tick, frame, quit)");
        }
        return true;
    }

    private static BlockPos pos(String[] w, int i) {
        return new BlockPos(Integer.parseInt(w[i]), Integer.parseInt(w[i + 1]), Integer.parseInt(w[i + 2]));
    }

    /** Holds a block item (by id) or nothing in the main hand, on both sides. */
    private void hold(String id) throws Exception {
        ItemStack stack = ItemStack.EMPTY;
        if (!id.equals("nothing")) {
            ResourceLocation rl = ResourceLocation.tryParse(id);
            if (rl == null || !BuiltInRegistries.BLOCK.containsKey(rl)) {
                System.out.println("Unknown block: " + id);
                return;
            }
            stack = new ItemStack(new BlockItem(BuiltInRegistries.BLOCK.get(rl)));
        }
        ItemStack held = stack;
        mc.player.setMainHandItem(held);
        onServer(() -> {
            serverPlayer.setMainHandItem(held);
            return null;
        });
    }

    /** A right-click on a block: the block's use runs on the client, then on the server, as the game does. */
    private void use(BlockPos pos) throws Exception {
        BlockHitResult hit = new BlockHitResult(pos.getCenter(), pos);
        useOn(mc.level, mc.player, pos, hit);
        onServer(() -> useOn(server.overworld(), serverPlayer, pos, hit));
        tick(1);
    }

    private static Object useOn(Level level, Player player, BlockPos pos, BlockHitResult hit) {
        return level.getBlockState(pos).getBlock().use(level.getBlockState(pos), level, pos, player, hit);
    }

    /** Places a PMWeather block on both sides: a sounding viewer connected to a weather platform east of it whose balloon is up, a METAR, or a radar. */
    private void place(String what, BlockPos pos) throws Exception {
        for (Level level : List.of(mc.level, server.overworld())) {
            Runnable placing = () -> {
                switch (what) {
                    case "viewer" -> {
                        BlockPos platform = pos.offset(1, 0, 0);
                        level.setBlock(platform, ModBlocks.WEATHER_PLATFORM.defaultBlockState(), Block.UPDATE_CLIENTS);
                        WeatherPlatformBlockEntity balloon = new WeatherPlatformBlockEntity(platform);
                        level.setBlockEntity(balloon);
                        balloon.launch(level == mc.level ? clientWeather : GameBusEvents.MANAGERS.get(Level.OVERWORLD));
                        level.setBlock(pos, ModBlocks.SOUNDING_VIEWER.defaultBlockState(), Block.UPDATE_CLIENTS);
                        SoundingViewerBlockEntity viewer = new SoundingViewerBlockEntity(pos);
                        viewer.connect(platform);
                        level.setBlockEntity(viewer);
                    }
                    case "metar" -> level.setBlock(pos, ModBlocks.METAR.defaultBlockState(), Block.UPDATE_CLIENTS);
                    case "radar" -> {
                        level.setBlock(pos, ModBlocks.RADAR.defaultBlockState(), Block.UPDATE_CLIENTS);
                        level.setBlockEntity(new RadarBlockEntity(pos));
                    }
                    default -> throw new IllegalArgumentException("place viewer|metar|radar x y z");
                }
            };
            if (level == mc.level) placing.run();
            else onServer(() -> {
                placing.run();
                return null;
            });
        }
        System.out.println("Placed " + what + " at " + pos.toShortString());
    }

    /** n client ticks at 20 a second (the integrated server keeps its own pace), each followed by a frame. */
    public void tick(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            if (i > 0) Thread.sleep(50);
            for (Runnable task; (task = clientTasks.poll()) != null; ) task.run();
            if (remote == null) {
                // In singleplayer the client's weather mirrors the integrated server's storms.
                WeatherHandler serverWeather = GameBusEvents.MANAGERS.get(Level.OVERWORLD);
                clientWeather.getStorms().clear();
                if (serverWeather != null) clientWeather.getStorms().addAll(serverWeather.getStorms());
            }
            mc.level.tick();
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            frame();
        }
    }

    /** A frame: the level stage after weather, fog, PMWeather's shaders, and the radars and viewers in view. */
    private void frame() {
        Camera camera = mc.gameRenderer.getMainCamera();
        camera.setup(mc.player, 0.0f);
        FrameRecord.inPass("level", () -> NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(
            RenderLevelStageEvent.Stage.AFTER_WEATHER, renderTick++, DeltaTracker.ON_TICK, camera)));
        FogRenderer.setupColor(camera, 0.0f, mc.level);
        FogRenderer.setupFog(camera, FogRenderer.FogMode.FOG_TERRAIN, 192.0f, 0.0f);
        ModShaders.renderShaders(0.0f, camera);
        for (BlockEntity be : mc.level.getBlockEntities()) {
            if (be.getBlockPos().getCenter().distanceTo(camera.getPosition()) > VIEW_DISTANCE) continue;
            var pose = new com.mojang.blaze3d.vertex.PoseStack();
            if (be instanceof RadarBlockEntity radar) {
                FrameRecord.inPass("radar", () -> radarRenderer.render(radar, 0.0f, pose, null, 0xF000F0, 0));
            } else if (be instanceof SoundingViewerBlockEntity) {
                FrameRecord.inPass("sounding_viewer", () -> viewerRenderer.render(be, 0.0f, pose, null, 0xF000F0, 0));
            }
        }
        FrameRecord.endFrame();
    }

    /** Leaving the world: the client is told, then it disconnects or the integrated server stops. */
    public void leave() throws Exception {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        if (remote != null) {
            remote.close();
            return;
        }
        onServer(() -> {
            server.halt();
            return null;
        });
        serverThread.join();
    }
}
