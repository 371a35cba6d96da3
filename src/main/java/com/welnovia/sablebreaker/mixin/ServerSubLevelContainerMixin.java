/*
 * Wraps ServerSubLevelContainer.tick so that a throwable from the real tick is caught. Errors that
 * FaultRegistry.isFatal accepts are rethrown. Anything else is passed to reportContainer with this
 * container, and the tick then returns normally.
 */
package com.welnovia.sablebreaker.mixin;

import com.welnovia.sablebreaker.FaultRegistry;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ServerSubLevelContainer.class)
public abstract class ServerSubLevelContainerMixin {
    @WrapMethod(method = "tick", remap = false)
    private void sablebreaker$tickContainer(Operation<Void> original) {
        try {
            original.call();
        } catch (Throwable t) {
            if (t instanceof Error error && FaultRegistry.isFatal(error)) {
                throw error;
            }
            FaultRegistry.reportContainer((ServerSubLevelContainer) (Object) this, t);
        }
    }
}
