// Stand-in for Minecraft's Camera: the point the level is seen from, at its entity's eyes.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;

    /** Puts the camera at the entity's eyes (first person). */
    public void setup(Entity entity, float partialTick) {
        position = new Vec3(entity.getX(), entity.getEyeY(), entity.getZ());
    }

    public Vec3 getPosition() { return position; }
}
