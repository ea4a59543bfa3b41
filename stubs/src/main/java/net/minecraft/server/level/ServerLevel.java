// Stand-in for Minecraft's ServerLevel: a level on the server that ticks its clock and holds players.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final List<ServerPlayer> players = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type) {
        super(dimension, type, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
    }

    public MinecraftServer getServer() { return server; }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    public List<ServerPlayer> players() { return players; }

    public void setGameTime(long time) { gameTime = time; }

    /** One game tick: the clock advances. */
    public void tick(BooleanSupplier hasTimeLeft) {
        tickTime();
    }

    /** Game time and day time each advance one tick. */
    protected void tickTime() {
        gameTime++;
        setDayTime(dayTime + 1);
    }
}
