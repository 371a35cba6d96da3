/*
 * Hooks the start of VisualizationHelper.tryAddBlockEntity. For a block entity that
 * ClientHiddenRegistry.shouldHideBlockEntity accepts, it returns false before the original body
 * runs, so that body never adds the block entity.
 */
package com.welnovia.sablebreaker.mixin.client;

import com.welnovia.sablebreaker.client.ClientHiddenRegistry;

import dev.engine_room.flywheel.lib.visualization.VisualizationHelper;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(VisualizationHelper.class)
public abstract class VisualizationHelperMixin {
    @Inject(method = "tryAddBlockEntity", at = @At("HEAD"), cancellable = true)
    private static void sablebreaker$tryAddBlockEntity(BlockEntity blockEntity, CallbackInfoReturnable<Boolean> cir) {
        if (ClientHiddenRegistry.shouldHideBlockEntity(blockEntity)) {
            // Setting a return value on a cancellable injection cancels the method, so the
            // original body is skipped and callers receive false.
            cir.setReturnValue(false);
        }
    }
}
