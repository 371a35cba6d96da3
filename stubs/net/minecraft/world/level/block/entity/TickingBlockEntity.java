// Stand-in for Minecraft's TickingBlockEntity: what Level.tickBlockEntities ticks.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public interface TickingBlockEntity {
    void tick();

    BlockPos getPos();
}
