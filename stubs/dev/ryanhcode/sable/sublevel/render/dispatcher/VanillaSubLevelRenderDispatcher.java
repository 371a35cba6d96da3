// Stand-in for Sable's VanillaSubLevelRenderDispatcher: the three passes of a frame over the client
// sub-levels. The section pass draws each through its render data; the other two draw each themselves.
package dev.ryanhcode.sable.sublevel.render.dispatcher;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaSingleSubLevelRenderData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Matrix4f;

public class VanillaSubLevelRenderDispatcher implements SubLevelRenderDispatcher {
    public void renderSectionLayer(Iterable<ClientSubLevel> subLevels, RenderType renderType, ShaderInstance shader,
                                   double camX, double camY, double camZ, Matrix4f viewMatrix,
                                   Matrix4f projectionMatrix, float partialTicks) {
        for (ClientSubLevel subLevel : subLevels) {
            if (subLevel.renderData instanceof VanillaSingleSubLevelRenderData single) {
                single.renderSingleBlock(renderType, Minecraft.getInstance().renderBuffers().bufferSource().getBuffer(renderType),
                        viewMatrix, camX, camY, camZ);
            } else {
                ((VanillaChunkedSubLevelRenderData) subLevel.renderData).renderChunkedSubLevel(renderType, shader, viewMatrix,
                        camX, camY, camZ);
            }
        }
    }

    public void renderAfterSections(Iterable<ClientSubLevel> subLevels, double camX, double camY, double camZ,
                                    Matrix4f viewMatrix, Matrix4f projectionMatrix, float partialTicks) {
        for (ClientSubLevel subLevel : subLevels) {
            subLevel.draw("after_sections");
        }
    }

    public void renderBlockEntities(Iterable<ClientSubLevel> subLevels, SubLevelRenderDispatcher.BlockEntityRenderer renderer,
                                    double camX, double camY, double camZ, float partialTicks) {
        for (ClientSubLevel subLevel : subLevels) {
            for (PlotChunkHolder holder : subLevel.getPlot().getLoadedChunks()) {
                for (BlockEntity blockEntity : holder.getChunk().getBlockEntities().values()) {
                    subLevel.draw("block_entities");
                    renderer.render(blockEntity);
                }
            }
        }
    }
}
