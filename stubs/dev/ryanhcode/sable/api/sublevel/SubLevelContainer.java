// Stand-in for Sable's SubLevelContainer: the sub-levels of one level, found by level.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public abstract class SubLevelContainer {
    private static final Map<Level, SubLevelContainer> CONTAINERS = new WeakHashMap<>();

    protected SubLevelContainer(Level level) {
        CONTAINERS.put(level, this);
    }

    public static SubLevelContainer getContainer(Level level) {
        return CONTAINERS.get(level);
    }

    public static ServerSubLevelContainer getContainer(ServerLevel level) {
        return (ServerSubLevelContainer) CONTAINERS.get(level);
    }

    public static ClientSubLevelContainer getContainer(ClientLevel level) {
        return (ClientSubLevelContainer) CONTAINERS.get(level);
    }

    public abstract List<? extends SubLevel> getAllSubLevels();

    /** The plot whose chunk is at that position, or null. */
    public LevelPlot getPlot(ChunkPos pos) {
        for (SubLevel subLevel : getAllSubLevels()) {
            if (subLevel.getPlot().getLoadedChunks().get(0).getChunk().getPos().equals(pos)) {
                return subLevel.getPlot();
            }
        }
        return null;
    }
}
