// Stand-in for Minecraft's client: the one instance, its level and local player, its renderer,
// graphics setting, and the integrated server when playing singleplayer.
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
    private volatile MinecraftServer singleplayerServer;

    public Minecraft() {
        instance = this;
        this.gameRenderer = new GameRenderer(this);
    }

    public static Minecraft getInstance() { return instance; }

    /** True while an integrated (singleplayer) server runs in this client. */
    public boolean hasSingleplayerServer() { return singleplayerServer != null; }

    /** The host's part: the integrated server it started, or null when joined to a remote server. */
    public void setSingleplayerServer(MinecraftServer server) { singleplayerServer = server; }

    /** The graphics setting: always fancy, the default. */
    public static boolean useFancyGraphics() { return true; }
}
