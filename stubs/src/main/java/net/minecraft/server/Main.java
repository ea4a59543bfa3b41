// Stand-in for the dedicated server's start (the host's part): loads the mod the way NeoForge does,
// starts the server in the working folder, ticks it 20 times a second and runs console commands.
package net.minecraft.server;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import dev.protomanly.pmweather.block.ModBlocks;
import dev.protomanly.pmweather.event.GameBusClientEvents;
import dev.protomanly.pmweather.event.GameBusEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.network.ServerConnectionListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.util.thread.EffectiveSide;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;

public class Main {
    private static final String MOD_MARKER = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER_MARKER = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    private static boolean modsLoaded;

    /** Work other threads hand to the server thread (players' connections). */
    private static final BlockingQueue<Runnable> TASKS = new LinkedBlockingQueue<>();
    private static ServerConnectionListener listener;

    /** Args: [port]; else server-port from server.properties; else 25565. Players join on localhost. */
    public static void main(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        loadMods(Dist.DEDICATED_SERVER);
        MinecraftServer server = startServer(Path.of(""));
        Properties props = new Properties();
        Path propsFile = Path.of("server.properties");
        if (Files.exists(propsFile)) {
            try (var r = Files.newBufferedReader(propsFile)) {
                props.load(r);
            }
        }
        int port = Integer.parseInt(args.length > 0 ? args[0] : props.getProperty("server-port", "25565"));
        listener = new ServerConnectionListener(server, TASKS::add);
        listener.start(port);
        runConsole(server, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        System.exit(0);
    }

    /**
     * Finds each mod by the id in its META-INF/neoforge.mods.toml and the class marked @Mod with
     * that id, constructs it with a mod bus and a ModContainer, registers its @EventBusSubscriber
     * classes for this side, and posts RegisterPayloadHandlersEvent on its mod bus. Done once per JVM.
     */
    public static synchronized void loadMods(Dist dist) throws Exception {
        if (modsLoaded) return;
        modsLoaded = true;
        FMLEnvironment.dist = dist;
        // PMWeather is loaded next to the mod: its blocks and game-bus listeners.
        ModBlocks.init();
        NeoForge.EVENT_BUS.register(GameBusEvents.class);
        if (dist == Dist.CLIENT) NeoForge.EVENT_BUS.register(GameBusClientEvents.class);
        var urls = Main.class.getClassLoader().getResources("META-INF/neoforge.mods.toml");
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            CommentedConfig toml;
            try (InputStream in = url.openStream()) {
                toml = new TomlParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
            List<CommentedConfig> mods = toml.get("mods");
            Path root = rootOf(url);
            for (CommentedConfig mod : mods) {
                String modId = mod.get("modId");
                ModList.get().addModFile(modId, root);
                List<Class<?>> classes = markedClasses(root);
                Class<?> modClass = classes.stream()
                    .filter(c -> c.isAnnotationPresent(Mod.class) && c.getAnnotation(Mod.class).value().equals(modId))
                    .findFirst().orElseThrow(() -> new IllegalStateException("No @Mod(\"" + modId + "\") class under " + root));
                IEventBus modBus = BusBuilder.builder().build();
                ModContainer container = new ModContainer(modId);
                modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
                for (Class<?> c : classes) {
                    EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
                    if (sub != null && List.of(sub.value()).contains(dist)) {
                        (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(c);
                    }
                }
                modBus.post(new RegisterPayloadHandlersEvent());
            }
        }
    }

    /** The folder or jar that holds a class-path resource found at url. */
    private static Path rootOf(URL url) throws Exception {
        String s = url.toString();
        if (s.startsWith("jar:")) return Path.of(new java.net.URI(s.substring(4, s.indexOf("!/"))));
        return Path.of(url.toURI()).getParent().getParent();
    }

    /** The classes under root marked @Mod or @EventBusSubscriber (a cheap test on the bytes first, so only those load). */
    private static List<Class<?>> markedClasses(Path root) throws Exception {
        FileSystem jar = Files.isRegularFile(root) ? FileSystems.newFileSystem(root) : null;
        Path base = jar != null ? jar.getPath("/") : root;
        List<Path> files;
        try (Stream<Path> walk = Files.walk(base)) {
            files = walk.filter(p -> p.toString().endsWith(".class")).toList();
        }
        List<Class<?>> marked = new ArrayList<>();
        for (Path p : files) {
            String bytes = new String(Files.readAllBytes(p), StandardCharsets.ISO_8859_1);
            if (!bytes.contains(MOD_MARKER) && !bytes.contains(SUBSCRIBER_MARKER)) continue;
            String name = base.relativize(p).toString().replace('/', '.').replaceAll("\\.class$", "");
            marked.add(Class.forName(name, false, Main.class.getClassLoader()));
        }
        return marked;
    }

    /**
     * Loads the registered configs from config/ (written with defaults when absent), creates the
     * server with its levels under world/, registers commands and posts ServerStartedEvent.
     */
    public static MinecraftServer startServer(Path gameDir) {
        FMLPaths.setGameDir(gameDir);
        ModConfig.loadAll(FMLPaths.CONFIGDIR.get());
        MinecraftServer server = new MinecraftServer(FMLPaths.GAMEDIR.get().resolve("world"));
        ServerLifecycleHooks.setCurrentServer(server);
        EffectiveSide.serverThread = Thread.currentThread();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return server;
    }

    /** Posts ServerStoppingEvent and saves the levels. */
    public static void stopServer(MinecraftServer server) throws IOException {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.saveLevels();
        ServerLifecycleHooks.setCurrentServer(null);
    }

    /**
     * Ticks the server 20 times a second on this thread while a reader thread queues each console
     * line; each line runs as a console command between ticks. Stops on /stop or end of input.
     */
    public static void runConsole(MinecraftServer server, BufferedReader in) throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                System.err.println("Console read failed: " + e);
            }
            lines.add("stop");
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        CommandSourceStack console = server.createCommandSourceStack();
        long next = System.nanoTime();
        while (server.isRunning()) {
            List<String> batch = new ArrayList<>();
            lines.drainTo(batch);
            for (String line : batch) {
                if (line.isBlank()) continue;
                server.getCommands().performPrefixedCommand(console, line.trim());
                if (!server.isRunning()) break;
            }
            if (!server.isRunning()) break;
            for (Runnable task; (task = TASKS.poll()) != null; ) task.run();
            server.tickServer(() -> true);
            if (listener != null) listener.tick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            else next = System.nanoTime();
        }
        stopServer(server);
    }
}
