// Stand-in for Sable's LevelPlot: the chunk, far from the world, where a sub-level's blocks are kept.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;

import net.minecraft.world.level.chunk.LevelChunk;

public class LevelPlot {
    protected final LevelChunk chunk;
    private final SubLevel subLevel;

    public LevelPlot(SubLevel subLevel, LevelChunk chunk) {
        this.subLevel = subLevel;
        this.chunk = chunk;
    }

    public SubLevel getSubLevel() {
        return subLevel;
    }

    public List<PlotChunkHolder> getLoadedChunks() {
        return List.of(new PlotChunkHolder(chunk));
    }
}
