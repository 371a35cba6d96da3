// Stand-in for Sable's entry class: its HELPER finds the sub-level that contains a position, block
// entity or entity (the one whose plot holds its chunk) and the sub-level that an entity rides.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class Sable {
    public static final Helper HELPER = new Helper();

    private Sable() {
    }

    public static final class Helper {
        private final Map<Entity, SubLevel> vehicles = new WeakHashMap<>();

        public void setVehicle(Entity entity, SubLevel subLevel) {
            vehicles.put(entity, subLevel);
        }

        public SubLevel getTrackingOrVehicleSubLevel(Entity entity) {
            return vehicles.get(entity);
        }

        public SubLevel getContaining(Level level, BlockPos pos) {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            LevelPlot plot = container == null ? null : container.getPlot(new ChunkPos(pos));
            return plot == null ? null : plot.getSubLevel();
        }

        public SubLevel getContaining(BlockEntity blockEntity) {
            return getContaining(blockEntity.getLevel(), blockEntity.getBlockPos());
        }

        public SubLevel getContaining(Entity entity) {
            return getContaining(entity.level(), entity.blockPosition());
        }

        public ClientSubLevel getContainingClient(BlockEntity blockEntity) {
            return getContaining(blockEntity) instanceof ClientSubLevel subLevel ? subLevel : null;
        }

        public ClientSubLevel getContainingClient(Entity entity) {
            return getContaining(entity) instanceof ClientSubLevel subLevel ? subLevel : null;
        }
    }
}
