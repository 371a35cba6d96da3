// Stand-in for Minecraft's Entity: a position in a level, a box, a view direction and a tick count.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    public Level level;
    public Vec3 position;
    public Vec3 look = new Vec3(0.0D, 0.0D, 1.0D);
    public int tickCount;
    private final double width;
    private final double height;

    public Entity(Level level, Vec3 position, double width, double height) {
        this.level = level;
        this.position = position;
        this.width = width;
        this.height = height;
    }

    public Level level() {
        return level;
    }

    public AABB getBoundingBox() {
        return new AABB(position.x - width / 2, position.y, position.z - width / 2,
                position.x + width / 2, position.y + height, position.z + width / 2);
    }

    public Vec3 getEyePosition() {
        return new Vec3(position.x, position.y + height * 0.9D, position.z);
    }

    /**
     * partialTicks is ignored and the stored look is returned, unlike Minecraft, which derives it
     * from the entity's rotations.
     */
    public Vec3 getViewVector(float partialTicks) {
        return look;
    }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(position.x), (int) Math.floor(position.y), (int) Math.floor(position.z));
    }

    public void tick() {
        tickCount++;
    }
}
