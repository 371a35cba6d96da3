// Stand-in for Minecraft's LevelChunk: a chunk of a level holding block entities and a tick count.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelChunk {
    public int ticks;
    private final Level level;
    private final ChunkPos pos;
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
        level.chunks.put(pos, this);
    }

    public ChunkPos getPos() {
        return pos;
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
        // Each block entity gets a ticker, even one replacing another at its position; Minecraft
        // adds one only for ticking blocks.
        level.blockEntityTickers.add(blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        level.blockEntityTickers.remove(blockEntities.remove(pos));
    }
}
