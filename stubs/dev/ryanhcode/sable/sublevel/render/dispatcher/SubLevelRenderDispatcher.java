// Stand-in for Sable's SubLevelRenderDispatcher: only the callback that draws a sub-level's block entity.
package dev.ryanhcode.sable.sublevel.render.dispatcher;

import net.minecraft.world.level.block.entity.BlockEntity;

public interface SubLevelRenderDispatcher {
    @FunctionalInterface
    interface BlockEntityRenderer {
        void render(BlockEntity blockEntity);
    }
}
