// Stand-in for FML's FMLPaths: the game's folders, under the game folder the host start chose
// (the working folder unless set).
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR("."), CONFIGDIR("config");

    private static Path gameDir = Path.of("");

    private final String relative;

    FMLPaths(String relative) { this.relative = relative; }

    public static void setGameDir(Path dir) { gameDir = dir; }

    public Path get() { return gameDir.resolve(relative).toAbsolutePath().normalize(); }
}
