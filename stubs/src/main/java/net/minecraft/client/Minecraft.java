// Stand-in for Minecraft's client: the one instance, its level and local player, its renderer,
// frame timer and graphics setting, and the integrated server when playing singleplayer.
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.server.MinecraftServer;

public class Minecraft {
    private static Minecraft instance;

    public ClientLevel level;
    public LocalPlayer player;
    public final GameRenderer gameRenderer;
    private final DeltaTracker.Timer timer;
    private volatile MinecraftServer singleplayerServer;
    private boolean fancyGraphics = true;

    public Minecraft() {
        instance = this;
        this.gameRenderer = new GameRenderer(this);
        this.timer = new DeltaTracker.Timer(20.0f, System.currentTimeMillis());
    }

    public static Minecraft getInstance() { return instance; }

    /** True while an integrated (singleplayer) server runs in this client. */
    public boolean hasSingleplayerServer() { return singleplayerServer != null; }

    public MinecraftServer getSingleplayerServer() { return singleplayerServer; }

    /** The host's part: the integrated server it started, or null when joined to a remote server. */
    public void setSingleplayerServer(MinecraftServer server) { singleplayerServer = server; }

    public DeltaTracker.Timer getTimer() { return timer; }

    /** Fancy (the default) or fast graphics. */
    public static boolean useFancyGraphics() { return instance != null && instance.fancyGraphics; }

    public void setFancyGraphics(boolean fancy) { fancyGraphics = fancy; }
}
