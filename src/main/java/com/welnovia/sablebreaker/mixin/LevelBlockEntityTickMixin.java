/*
 * Lets FaultRegistry veto the tick call Level.tickBlockEntities makes for each block entity,
 * asking per level and ticker. When no skip is requested, the wrapped call goes ahead unchanged.
 */
package com.welnovia.sablebreaker.mixin;

import com.welnovia.sablebreaker.FaultRegistry;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.TickingBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Level.class)
public abstract class LevelBlockEntityTickMixin {
    /**
     * Wraps each block entity's tick; the tick is skipped whenever FaultRegistry asks for it.
     */
    @WrapOperation(method = "tickBlockEntities",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/entity/TickingBlockEntity;tick()V"))
    private void sablebreaker$tickBlockEntity(TickingBlockEntity ticker, Operation<Void> original) {
        // The cast through Object reaches the target Level instance, because this abstract class
        // does not extend Level at compile time.
        if (!FaultRegistry.shouldSkipTicker((Level) (Object) this, ticker)) {
            original.call(ticker);
        }
    }
}
