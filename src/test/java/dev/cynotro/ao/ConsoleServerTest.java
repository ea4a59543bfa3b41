package dev.cynotro.ao;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * A dedicated server as the server start makes it: the mod loaded for the dedicated side, the
 * server started in the test's folder, and console lines run through the dispatcher the mod
 * registered, with the console's permission and no player.
 */
abstract class ConsoleServerTest {

    @TempDir Path dir;
    MinecraftServer server;
    /** The result of the last command {@link #run} ran. */
    int result;

    @BeforeAll
    static void loadMods() throws Exception {
        Main.loadMods(Dist.DEDICATED_SERVER);
    }

    @AfterEach
    void stopServer() throws IOException {
        if (server != null) Main.stopServer(server);
        server = null;
    }

    /** Runs one console line and returns its replies, one per line. */
    String run(String line) {
        List<String> out = new ArrayList<>();
        CommandSourceStack console = new CommandSourceStack(server, server.overworld(), null, 4,
                c -> out.add(c.getString()));
        result = server.getCommands().performPrefixedCommand(console, line);
        return String.join("\n", out);
    }
}
