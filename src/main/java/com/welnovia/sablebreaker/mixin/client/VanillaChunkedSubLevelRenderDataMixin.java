/*
 * Wraps the chunked render call of a client sub-level. When ClientHiddenRegistry lists the
 * sub-level's id as hidden, it logs the skipped render and draws nothing. Otherwise it runs the
 * real render. A non-fatal throwable is passed to fail together with the sub-level, so the frame
 * continues; an Error that isFatal accepts is rethrown.
 */
package com.welnovia.sablebreaker.mixin.client;

import com.welnovia.sablebreaker.client.ClientHiddenRegistry;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import java.util.UUID;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(VanillaChunkedSubLevelRenderData.class)
public abstract class VanillaChunkedSubLevelRenderDataMixin {
    @WrapMethod(method = "renderChunkedSubLevel", remap = false)
    private void sablebreaker$renderChunkedSubLevel(RenderType renderType, ShaderInstance shader, Matrix4f pose,
                                                    double camX, double camY, double camZ,
                                                    Operation<Void> original) {
        VanillaChunkedSubLevelRenderData self = (VanillaChunkedSubLevelRenderData) (Object) this;
        // The id is read once and used for both the hidden check and the log call.
        UUID id = self.getSubLevel().getUniqueId();
        if (ClientHiddenRegistry.isHidden(id)) {
            ClientHiddenRegistry.logHiddenRender(id);
            return;
        }
        try {
            // All six render arguments are forwarded in their original order.
            original.call(renderType, shader, pose, camX, camY, camZ);
        } catch (Throwable t) {
            if (t instanceof Error error && ClientHiddenRegistry.isFatal(error)) {
                throw error;
            }
            ClientHiddenRegistry.fail(self.getSubLevel(), t);
        }
    }
}
