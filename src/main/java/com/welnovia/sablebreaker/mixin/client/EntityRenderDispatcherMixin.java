/*
 * Lets ClientHiddenRegistry veto drawing an entity by answering
 * EntityRenderDispatcher.shouldRender before its own body. When the registry does not hide the
 * entity, the callback sets nothing, and the dispatcher's normal visibility check decides.
 */
package com.welnovia.sablebreaker.mixin.client;

import com.welnovia.sablebreaker.client.ClientHiddenRegistry;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityRenderDispatcher.class)
public abstract class EntityRenderDispatcherMixin {
    /**
     * cancellable = true is what lets setReturnValue end the method early. Without it, the
     * callback could not override the answer.
     */
    @Inject(method = "shouldRender", at = @At("HEAD"), cancellable = true)
    private void sablebreaker$shouldRender(Entity entity, double camX, double camY, double camZ,
                                           CallbackInfoReturnable<Boolean> cir) {
        if (ClientHiddenRegistry.shouldHideEntity(entity)) {
            // Returning false before the original body runs keeps the entity of a hidden sub-level
            // from being drawn.
            cir.setReturnValue(false);
        }
    }
}
