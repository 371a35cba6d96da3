// Stand-in for Minecraft's Level: a dimension with its game time, chunks, block entity tickers and
// entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

public abstract class Level implements LevelAccessor {
    public final Map<ChunkPos, LevelChunk> chunks = new LinkedHashMap<>();
    public final List<TickingBlockEntity> blockEntityTickers = new ArrayList<>();
    public final List<Entity> entities = new ArrayList<>();
    public long gameTime;
    private final ResourceKey<Level> dimension;

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public long getGameTime() {
        return gameTime;
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk chunk = chunks.get(new ChunkPos(pos));
        return chunk == null ? null : chunk.getBlockEntities().get(pos);
    }

    /**
     * Ticks every listed ticker, unlike Minecraft, which also drops removed tickers and skips
     * those in chunks not ticking.
     */
    public void tickBlockEntities() {
        for (TickingBlockEntity ticker : blockEntityTickers) {
            ticker.tick();
        }
    }
}
