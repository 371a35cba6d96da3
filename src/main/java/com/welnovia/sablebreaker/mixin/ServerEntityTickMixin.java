/*
 * Gives FaultRegistry the first say over each entity ServerLevel.tickNonPassenger is about to
 * tick, so a skipped entity does none of that call's tick work.
 */
package com.welnovia.sablebreaker.mixin;

import com.welnovia.sablebreaker.FaultRegistry;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
public abstract class ServerEntityTickMixin {
    /**
     * Runs before the entity's tick; cancelling skips it whenever FaultRegistry asks for it.
     */
    @Inject(method = "tickNonPassenger", at = @At("HEAD"), cancellable = true)
    private void sablebreaker$tickNonPassenger(Entity entity, CallbackInfo ci) {
        // Cancelling at HEAD returns from the method before any of its body runs. When nothing
        // cancels, vanilla ticking proceeds untouched.
        if (FaultRegistry.shouldSkipEntity(entity)) {
            ci.cancel();
        }
    }
}
