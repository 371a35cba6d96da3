// Stand-in for Flywheel's VisualizationHelper: gives a block entity visuals when its level has them.
package dev.engine_room.flywheel.lib.visualization;

import dev.engine_room.flywheel.api.visualization.VisualizationManager;

import net.minecraft.world.level.block.entity.BlockEntity;

public class VisualizationHelper {
    public static boolean tryAddBlockEntity(BlockEntity blockEntity) {
        VisualizationManager manager = VisualizationManager.get(blockEntity.getLevel());
        if (manager == null) {
            return false;
        }
        manager.blockEntities().queueAdd(blockEntity);
        return true;
    }
}
