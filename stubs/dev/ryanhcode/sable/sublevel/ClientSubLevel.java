// Stand-in for Sable's ClientSubLevel: the client's copy of a sub-level, drawn through the render data
// of one block or of chunks. It records the passes that drew it in the current frame; while a crash
// armed by the host lasts, each of its draws in the frame throws.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaSingleSubLevelRenderData;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientSubLevel extends SubLevel {
    public final Object renderData;
    public final Set<String> drawnPasses = new LinkedHashSet<>();
    public int crashFrames;
    public boolean crashing;
    private final LevelPlot plot;

    public ClientSubLevel(ClientLevel level, UUID id, String name, BoundingBox3dc bounds, ChunkPos plotPos) {
        super(id, name, bounds);
        this.plot = new LevelPlot(this, new LevelChunk(level, plotPos));
        double volume = (bounds.maxX() - bounds.minX()) * (bounds.maxY() - bounds.minY()) * (bounds.maxZ() - bounds.minZ());
        this.renderData = volume <= 1.0D ? new VanillaSingleSubLevelRenderData(this) : new VanillaChunkedSubLevelRenderData(this);
    }

    @Override
    public LevelPlot getPlot() {
        return plot;
    }

    public void draw(String pass) {
        if (crashing) {
            throw new IllegalStateException("drawing " + getName() + " crashed in " + pass);
        }
        drawnPasses.add(pass);
    }
}
