// Stand-in for Minecraft's Zombie: an undead monster that burns in sunlight.
package net.minecraft.world.entity.monster;

import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    public Zombie(Level level) { super(level); }

    @Override
    public void tick() {
        if (isSunBurnTick()) igniteForSeconds(8.0f);
        super.tick();
    }
}
