// Stand-in for Minecraft's BlockPos: an integer block position.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

public record BlockPos(int x, int y, int z) {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);

    public int getX() { return x; }

    public int getY() { return y; }

    public int getZ() { return z; }

    public BlockPos offset(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }

    public BlockPos above() { return offset(0, 1, 0); }

    public BlockPos below() { return offset(0, -1, 0); }

    public String toShortString() { return x + ", " + y + ", " + z; }

    public Vec3 getCenter() { return new Vec3(x + 0.5, y + 0.5, z + 0.5); }

    public static BlockPos containing(double px, double py, double pz) {
        return new BlockPos((int) Math.floor(px), (int) Math.floor(py), (int) Math.floor(pz));
    }

    /** A position that can be moved in place, for loops over many blocks. */
    public static class MutableBlockPos {
        /**
         * Unlike Minecraft's MutableBlockPos, which extends BlockPos, this class is not a
         * BlockPos, so immutable() is needed wherever a BlockPos is expected.
         */
        private int x;
        private int y;
        private int z;

        public MutableBlockPos set(int nx, int ny, int nz) {
            x = nx;
            y = ny;
            z = nz;
            return this;
        }

        public int getX() { return x; }

        public int getY() { return y; }

        public int getZ() { return z; }

        public BlockPos immutable() { return new BlockPos(x, y, z); }
    }
}
