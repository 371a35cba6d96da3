/*
 * Wraps single-block rendering for a client sub-level. A hidden sub-level returns at once with
 * nothing drawn and, unlike the chunked path, nothing logged. Non-fatal throwables from the real
 * render go to fail with the sub-level. An Error that ClientHiddenRegistry.isFatal accepts is
 * rethrown.
 */
package com.welnovia.sablebreaker.mixin.client;

import com.welnovia.sablebreaker.client.ClientHiddenRegistry;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaSingleSubLevelRenderData;

import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(VanillaSingleSubLevelRenderData.class)
public abstract class VanillaSingleSubLevelRenderDataMixin {
    @WrapMethod(method = "renderSingleBlock", remap = false)
    private void sablebreaker$renderSingleBlock(RenderType renderType, VertexConsumer consumer, Matrix4f pose,
                                                double camX, double camY, double camZ,
                                                Operation<Void> original) {
        VanillaSingleSubLevelRenderData self = (VanillaSingleSubLevelRenderData) (Object) this;
        if (ClientHiddenRegistry.isHidden(self.getSubLevel().getUniqueId())) {
            return;
        }
        try {
            original.call(renderType, consumer, pose, camX, camY, camZ);
        } catch (Throwable t) {
            if (t instanceof Error error && ClientHiddenRegistry.isFatal(error)) {
                throw error;
            }
            ClientHiddenRegistry.fail(self.getSubLevel(), t);
        }
    }
}
