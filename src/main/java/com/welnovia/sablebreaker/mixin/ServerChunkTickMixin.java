/*
 * Hooks the start of ServerLevel.tickChunk and cancels that chunk's whole tick, including random
 * ticks, whenever FaultRegistry.shouldSkipChunk accepts this level and chunk.
 */
package com.welnovia.sablebreaker.mixin;

import com.welnovia.sablebreaker.FaultRegistry;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
public abstract class ServerChunkTickMixin {
    @Inject(method = "tickChunk", at = @At("HEAD"), cancellable = true)
    private void sablebreaker$tickChunk(LevelChunk chunk, int randomTickSpeed, CallbackInfo ci) {
        // The mixin class is not statically a ServerLevel, so this is cast through Object to reach
        // the target instance.
        if (FaultRegistry.shouldSkipChunk((ServerLevel) (Object) this, chunk)) {
            ci.cancel();
        }
    }
}
