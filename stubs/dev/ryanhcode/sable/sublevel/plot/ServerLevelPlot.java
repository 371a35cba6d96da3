// Stand-in for Sable's ServerLevelPlot: a server plot whose blocks can be destroyed.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerLevelPlot extends LevelPlot {
    public ServerLevelPlot(SubLevel subLevel, LevelChunk chunk) {
        super(subLevel, chunk);
    }

    public void destroyAllBlocks() {
        for (BlockPos pos : List.copyOf(chunk.getBlockEntities().keySet())) {
            chunk.removeBlockEntity(pos);
        }
    }
}
