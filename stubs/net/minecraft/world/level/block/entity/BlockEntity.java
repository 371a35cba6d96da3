// Stand-in for Minecraft's BlockEntity: a ticking block entity at a position that counts its ticks.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class BlockEntity implements TickingBlockEntity {
    public int ticks;
    private final Level level;
    private final BlockPos pos;

    public BlockEntity(Level level, BlockPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getBlockPos() {
        return pos;
    }

    @Override
    public BlockPos getPos() {
        return pos;
    }

    @Override
    public void tick() {
        ticks++;
    }
}
