// Stand-in for Minecraft's ClientLevel: the client's copy of a level, its clock set from the server
// and advanced by the client between updates.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, DimensionType dimensionType) {
        super(dimension, dimensionType, true);
    }

    public void setGameTime(long time) { gameTime = time; }

    /** One client tick: the level's own clock runs on between the server's time updates. */
    public void tick() {
        tickTime();
    }

    /** Game time and day time each advance one tick. */
    protected void tickTime() {
        gameTime++;
        setDayTime(dayTime + 1);
    }
}
