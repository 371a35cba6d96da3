// Stand-in for Minecraft's MultiBufferSource; its BufferSource keeps, instead of drawing them, the
// vertices that it is given (positions after the pose) and counts its flushes.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        public final List<Vector3f> vertices = new ArrayList<>();
        public int batches;

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return new VertexConsumer() {
                @Override
                public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
                    vertices.add(pose.pose().transformPosition(new Vector3f(x, y, z)));
                    return this;
                }
            };
        }

        public void endBatch() {
            batches++;
        }
    }
}
