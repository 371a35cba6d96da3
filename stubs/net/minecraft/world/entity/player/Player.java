// Stand-in for Minecraft's Player: an entity of player size.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends Entity {
    protected Player(Level level, Vec3 position) {
        super(level, position, 0.6D, 1.8D);
    }
}
