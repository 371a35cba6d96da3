/*
 * Wraps three batch render passes of the vanilla sub-level dispatcher: section layers,
 * after-section rendering and block entities. Each pass hands the original a sub-level iterable
 * run through ClientHiddenRegistry.filter instead of the caller's. The same catch shape follows:
 * an Error that isFatal accepts is rethrown, and any other throwable goes to fail without a
 * sub-level, since a batch call has no single sub-level to name.
 */
package com.welnovia.sablebreaker.mixin.client;

import com.welnovia.sablebreaker.client.ClientHiddenRegistry;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.dispatcher.SubLevelRenderDispatcher;
import dev.ryanhcode.sable.sublevel.render.dispatcher.VanillaSubLevelRenderDispatcher;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(VanillaSubLevelRenderDispatcher.class)
public abstract class VanillaSubLevelRenderDispatcherMixin {
    @WrapMethod(method = "renderSectionLayer", remap = false)
    private void sablebreaker$renderSectionLayer(Iterable<ClientSubLevel> subLevels, RenderType renderType, ShaderInstance shader,
                                                 double camX, double camY, double camZ, Matrix4f viewMatrix,
                                                 Matrix4f projectionMatrix, float partialTicks,
                                                 Operation<Void> original) {
        try {
            // Only the sub-level iterable is replaced; the render type, shader, camera, matrices
            // and partial ticks pass through unchanged.
            original.call(ClientHiddenRegistry.filter(subLevels), renderType, shader, camX, camY, camZ,
                    viewMatrix, projectionMatrix, partialTicks);
        } catch (Throwable t) {
            if (t instanceof Error error && ClientHiddenRegistry.isFatal(error)) {
                throw error;
            }
            ClientHiddenRegistry.fail(t);
        }
    }

    @WrapMethod(method = "renderAfterSections", remap = false)
    private void sablebreaker$renderAfterSections(Iterable<ClientSubLevel> subLevels, double camX, double camY, double camZ,
                                                  Matrix4f viewMatrix, Matrix4f projectionMatrix, float partialTicks,
                                                  Operation<Void> original) {
        try {
            // The filter is applied again here because each pass receives its own iterable from
            // the caller.
            original.call(ClientHiddenRegistry.filter(subLevels), camX, camY, camZ,
                    viewMatrix, projectionMatrix, partialTicks);
        } catch (Throwable t) {
            if (t instanceof Error error && ClientHiddenRegistry.isFatal(error)) {
                throw error;
            }
            ClientHiddenRegistry.fail(t);
        }
    }

    @WrapMethod(method = "renderBlockEntities", remap = false)
    private void sablebreaker$renderBlockEntities(Iterable<ClientSubLevel> subLevels, SubLevelRenderDispatcher.BlockEntityRenderer renderer,
                                                  double camX, double camY, double camZ, float partialTicks,
                                                  Operation<Void> original) {
        try {
            // The block-entity renderer callback is forwarded as is; only the set of sub-levels it
            // visits is filtered.
            original.call(ClientHiddenRegistry.filter(subLevels), renderer, camX, camY, camZ, partialTicks);
        } catch (Throwable t) {
            if (t instanceof Error error && ClientHiddenRegistry.isFatal(error)) {
                throw error;
            }
            ClientHiddenRegistry.fail(t);
        }
    }
}
