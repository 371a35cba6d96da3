/*
 * Wraps each ServerSubLevel tick. An id that FaultRegistry already lists as faulted skips the tick
 * entirely. Otherwise a pending test failure or any non-fatal throwable from the real tick is
 * reported with the sub-level's level, and is not rethrown.
 */
package com.welnovia.sablebreaker.mixin;

import com.welnovia.sablebreaker.FaultRegistry;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ServerSubLevel.class)
public abstract class ServerSubLevelMixin {
    @WrapMethod(method = "tick", remap = false)
    private void sablebreaker$tick(Operation<Void> original) {
        ServerSubLevel subLevel = (ServerSubLevel) (Object) this;
        if (FaultRegistry.isFaulted(subLevel.getUniqueId())) {
            return;
        }

        try {
            // The test failure is thrown inside the try block, so it goes through the same catch
            // and report path as a genuine failure.
            if (FaultRegistry.consumeTestFailure(subLevel.getUniqueId())) {
                throw new RuntimeException("SableBreaker test failure");
            }
            original.call();
        } catch (Throwable t) {
            if (t instanceof Error error && FaultRegistry.isFatal(error)) {
                throw error;
            }
            FaultRegistry.report(subLevel.getLevel(), subLevel, t);
        }
    }
}
