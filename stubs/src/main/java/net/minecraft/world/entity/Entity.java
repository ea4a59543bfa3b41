// Stand-in for Minecraft's Entity: a position in a level.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static int nextId = 1;

    protected Level level;
    private final int id = nextId++;
    private double x;
    private double y;
    private double z;

    public Entity(Level level) { this.level = level; }

    public Level level() { return level; }

    public int getId() { return id; }

    /** The kind and id, as the host's log lines name an entity. */
    public String describe() { return getClass().getSimpleName() + " #" + id; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public double getEyeY() { return y + 1.62; }

    public void setPos(double nx, double ny, double nz) { x = nx; y = ny; z = nz; }

    public Vec3 position() { return new Vec3(x, y, z); }

    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
}
