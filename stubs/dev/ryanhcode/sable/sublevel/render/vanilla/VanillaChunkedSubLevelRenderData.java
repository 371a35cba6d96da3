// Stand-in for Sable's VanillaChunkedSubLevelRenderData: draws a sub-level of more than one block.
package dev.ryanhcode.sable.sublevel.render.vanilla;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

public class VanillaChunkedSubLevelRenderData {
    private final ClientSubLevel subLevel;

    public VanillaChunkedSubLevelRenderData(ClientSubLevel subLevel) {
        this.subLevel = subLevel;
    }

    public ClientSubLevel getSubLevel() {
        return subLevel;
    }

    public void renderChunkedSubLevel(RenderType renderType, ShaderInstance shader, Matrix4f pose,
                                      double camX, double camY, double camZ) {
        subLevel.draw("sections");
    }
}
