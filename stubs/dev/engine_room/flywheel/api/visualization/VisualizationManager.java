// Stand-in for Flywheel's VisualizationManager: one per client level, keeping the block entities and
// entities that have visuals.
package dev.engine_room.flywheel.api.visualization;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;

public class VisualizationManager {
    private static final Map<LevelAccessor, VisualizationManager> MANAGERS = new WeakHashMap<>();

    private final VisualManager<BlockEntity> blockEntities = new VisualManager<>();
    private final VisualManager<Entity> entities = new VisualManager<>();

    /**
     * Any client level counts here; Flywheel also needs its rendering backend turned on.
     */
    public static boolean supportsVisualization(LevelAccessor level) {
        return level instanceof ClientLevel;
    }

    public static VisualizationManager get(LevelAccessor level) {
        return supportsVisualization(level) ? MANAGERS.computeIfAbsent(level, unused -> new VisualizationManager()) : null;
    }

    public VisualManager<BlockEntity> blockEntities() {
        return blockEntities;
    }

    public VisualManager<Entity> entities() {
        return entities;
    }
}
