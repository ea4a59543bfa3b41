// Stand-in for Minecraft's MinecraftServer: the overworld saved under the world folder, the player
// list, the command dispatcher and the tick loop's single step.
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class MinecraftServer {
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private int tickCount;
    private volatile boolean running = true;

    /** Creates the world folder and the overworld, reading its clock from world/level.json when saved before. */
    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        try {
            Files.createDirectories(worldDir);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        ServerLevel overworld = new ServerLevel(this, Level.OVERWORLD, DimensionType.OVERWORLD);
        levels.put(Level.OVERWORLD, overworld);
        Path saved = worldDir.resolve("level.json");
        if (Files.exists(saved)) {
            try {
                JsonObject o = JsonParser.parseString(Files.readString(saved)).getAsJsonObject();
                overworld.setDayTime(o.get("dayTime").getAsLong());
                overworld.setGameTime(o.get("gameTime").getAsLong());
            } catch (IOException | RuntimeException e) {
                System.err.println("Could not read " + saved + ": " + e);
            }
        }
    }

    /** Writes the overworld's clock to world/level.json. */
    public void saveLevels() throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("dayTime", overworld().getDayTime());
        o.addProperty("gameTime", overworld().getGameTime());
        Files.writeString(worldDir.resolve("level.json"), o.toString());
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public PlayerList getPlayerList() { return playerList; }

    public Commands getCommands() { return commands; }

    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.id()).normalize(); }

    public int getTickCount() { return tickCount; }

    public boolean isRunning() { return running; }

    /** Asks the tick loop to stop after the current tick. */
    public void halt() { running = false; }

    /** The console: permission 4, no player; replies print as plain text. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, overworld(), null, 4, c -> System.out.println(c.getString()));
    }

    /** One server tick: each level ticks (then LevelTickEvent.Post), then ServerTickEvent.Post is posted. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
        for (ServerLevel level : levels.values()) {
            level.tick(hasTimeLeft);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTimeLeft, this));
    }
}
