// Stand-in for Sable's VanillaSingleSubLevelRenderData: draws a sub-level of one block.
package dev.ryanhcode.sable.sublevel.render.vanilla;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

public class VanillaSingleSubLevelRenderData {
    private final ClientSubLevel subLevel;

    public VanillaSingleSubLevelRenderData(ClientSubLevel subLevel) {
        this.subLevel = subLevel;
    }

    public ClientSubLevel getSubLevel() {
        return subLevel;
    }

    public void renderSingleBlock(RenderType renderType, VertexConsumer consumer, Matrix4f pose,
                                  double camX, double camY, double camZ) {
        subLevel.draw("sections");
    }
}
