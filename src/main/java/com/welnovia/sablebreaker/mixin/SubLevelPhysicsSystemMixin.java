/*
 * Wraps SubLevelPhysicsSystem.tick for a container. Errors that FaultRegistry.isFatal accepts are
 * rethrown. Any other throwable goes to reportPhysics with this physics system, and the caller
 * sees a normal return.
 */
package com.welnovia.sablebreaker.mixin;

import com.welnovia.sablebreaker.FaultRegistry;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(SubLevelPhysicsSystem.class)
public abstract class SubLevelPhysicsSystemMixin {
    @WrapMethod(method = "tick", remap = false)
    private void sablebreaker$tickPhysics(SubLevelContainer container, Operation<Void> original) {
        try {
            // The container argument is forwarded unchanged to the real physics tick.
            original.call(container);
        } catch (Throwable t) {
            if (t instanceof Error error && FaultRegistry.isFatal(error)) {
                throw error;
            }
            FaultRegistry.reportPhysics((SubLevelPhysicsSystem) (Object) this, t);
        }
    }
}
