// Stand-in for Sable's ServerSubLevel: counts its ticks; a crash armed by the host makes its tick throw.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerSubLevel extends SubLevel {
    public int ticks;
    public int crashTicks;
    private final ServerLevel level;
    private final ServerLevelPlot plot;

    public ServerSubLevel(ServerLevel level, UUID id, String name, BoundingBox3dc bounds, ChunkPos plotPos) {
        super(id, name, bounds);
        this.level = level;
        this.plot = new ServerLevelPlot(this, new LevelChunk(level, plotPos));
    }

    public ServerLevel getLevel() {
        return level;
    }

    @Override
    public ServerLevelPlot getPlot() {
        return plot;
    }

    public void tick() {
        if (crashTicks > 0) {
            crashTicks--;
            throw new IllegalStateException("tick of " + getName() + " crashed");
        }
        ticks++;
    }
}
