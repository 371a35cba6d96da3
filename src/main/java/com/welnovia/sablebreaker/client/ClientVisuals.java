/*
 * Shows or hides the Flywheel visuals tied to one client sub-level. update first finds the
 * sub-level by UUID in the current client level. If the level supports visualization, it then
 * queues removal (hide) or addition (show) for every block entity in the sub-level plot's loaded
 * chunks. It does the same for each non-player entity that belongsTo links to that sub-level. Each
 * pass has its own error guard, so a failure in the block-entity pass still lets the entity pass
 * run, and the counts are logged at the end.
 */
package com.welnovia.sablebreaker.client;

import com.welnovia.sablebreaker.SableBreakerMod;

import dev.engine_room.flywheel.api.visualization.VisualizationManager;
import dev.engine_room.flywheel.lib.visualization.VisualizationHelper;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

public final class ClientVisuals {
    private ClientVisuals() {
    }

    /**
     * Returns quietly when there is no level or container, but logs when the id is not among the
     * loaded sub-levels; the lookup is a linear scan by UUID.
     */
    public static void update(UUID id, boolean hide) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }

        ClientSubLevel target = null;
        for (ClientSubLevel subLevel : container.getAllSubLevels()) {
            if (subLevel.getUniqueId().equals(id)) {
                target = subLevel;
                break;
            }
        }
        if (target == null) {
            SableBreakerMod.LOGGER.info("SableBreaker: visual update skipped, sub-level not loaded: {}", id);
            return;
        }

        // Stops before asking for a manager when Flywheel cannot visualize this level.
        if (!VisualizationManager.supportsVisualization(level)) {
            return;
        }
        VisualizationManager manager = VisualizationManager.get(level);
        if (manager == null) {
            return;
        }

        // Counts are taken before each queue call, so after an exception they show how far the
        // pass got.
        int blockEntityCount = 0;
        int entityCount = 0;

        // Throwable is caught so any error from the Flywheel or Sable calls is only logged and the
        // entity pass still runs.
        try {
            for (PlotChunkHolder holder : target.getPlot().getLoadedChunks()) {
                LevelChunk chunk = holder.getChunk();
                if (chunk == null) {
                    continue;
                }
                for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                    blockEntityCount++;
                    // Hiding queues a removal on the manager; showing goes through
                    // tryAddBlockEntity, which may decline block entities Flywheel does not
                    // visualize.
                    if (hide) {
                        manager.blockEntities().queueRemove(blockEntity);
                    } else {
                        VisualizationHelper.tryAddBlockEntity(blockEntity);
                    }
                }
            }
        } catch (Throwable t) {
            SableBreakerMod.LOGGER.warn("SableBreaker: failed to update block entity visuals for {}", id, t);
        }

        try {
            for (Entity entity : level.entitiesForRendering()) {
                // Players are never hidden or re-added, even when standing on or inside the
                // sub-level.
                if (entity instanceof Player) {
                    continue;
                }
                if (belongsTo(target, entity)) {
                    entityCount++;
                    if (hide) {
                        manager.entities().queueRemove(entity);
                    } else {
                        manager.entities().queueAdd(entity);
                    }
                }
            }
        } catch (Throwable t) {
            SableBreakerMod.LOGGER.warn("SableBreaker: failed to update entity visuals for {}", id, t);
        }

        SableBreakerMod.LOGGER.info("SableBreaker: visual update id={} hidden={} blockEntities={} entities={}",
                id, hide, blockEntityCount, entityCount);
    }

    /**
     * Tries three links in order: the sub-level the entity tracks or rides, the sub-level that
     * contains it, and last a pure spatial check. In the spatial check, a box spanning x 0..10 is
     * inflated to -1..11, so an entity at x 10.5 counts even if it is not attached.
     */
    private static boolean belongsTo(ClientSubLevel parent, Entity entity) {
        UUID id = parent.getUniqueId();
        SubLevel onLevel = Sable.HELPER.getTrackingOrVehicleSubLevel(entity);
        if (onLevel != null && onLevel.getUniqueId().equals(id)) {
            return true;
        }
        SubLevel containing = Sable.HELPER.getContainingClient(entity);
        if (containing != null && containing.getUniqueId().equals(id)) {
            return true;
        }
        BoundingBox3dc box = parent.boundingBox();
        return box != null && box.toMojang().inflate(1.0D).intersects(entity.getBoundingBox());
    }
}
