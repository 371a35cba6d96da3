/*
 * Draws a solid white marker cube at the center of each client sub-level that ClientHiddenRegistry
 * reports as hidden, when the SHOW_MARKER client setting is on. register adds two listeners to the
 * NeoForge event bus. One draws the markers once per frame after translucent blocks. The other
 * clears the hidden registry on logout. Drawing goes from onRenderLevelStage to drawCube, then
 * face, then vertex, into the client's shared buffer source. That source is flushed once per
 * frame, and only if a cube was drawn.
 */
package com.welnovia.sablebreaker.client;

import com.welnovia.sablebreaker.SableBreakerClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class ClientRenderEvents {
    private ClientRenderEvents() {
    }

    /**
     * Call once during client setup; each call adds both listeners again.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(ClientRenderEvents::onRenderLevelStage);
        NeoForge.EVENT_BUS.addListener(ClientRenderEvents::onLoggingOut);
    }

    /**
     * Clearing on logout stops ids hidden in one session from drawing markers after joining
     * another world or server.
     */
    private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        ClientHiddenRegistry.clear();
    }

    private static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The event fires for several stages per frame, so without this filter each cube would be
        // drawn more than once a frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        if (!SableBreakerClientConfig.SHOW_MARKER.get()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }

        // The container can be null for a level without sub-levels, and then there is nothing to
        // mark.
        ClientSubLevelContainer container = SubLevelContainer.getContainer(minecraft.level);
        if (container == null) {
            return;
        }

        // Only the sprite's UV bounds inside the block atlas are used, to texture every face of
        // every cube.
        TextureAtlasSprite sprite = minecraft.getTextureAtlas(TextureAtlas.LOCATION_BLOCKS)
                .apply(ResourceLocation.withDefaultNamespace("block/white_concrete"));
        MultiBufferSource.BufferSource bufferSource = minecraft.renderBuffers().bufferSource();
        Vec3 cameraPos = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        boolean drew = false;

        for (ClientSubLevel subLevel : container.getAllSubLevels()) {
            // Only hidden sub-levels get a marker; visible ones are skipped.
            if (!ClientHiddenRegistry.isHidden(subLevel.getUniqueId())) {
                continue;
            }
            BoundingBox3dc box = subLevel.boundingBox();
            if (box == null) {
                continue;
            }
            AABB aabb = box.toMojang();
            // Edge length is the smallest extent of the sub-level's box, clamped to 1..4 blocks.
            // For example, a 10×2×6 box gives 2, a 0.5-thick box gives 1, and a 20×30×10 box gives
            // 4.
            double size = Math.max(1.0D, Math.min(4.0D, Math.min(aabb.maxX - aabb.minX,
                    Math.min(aabb.maxY - aabb.minY, aabb.maxZ - aabb.minZ))));
            double centerX = (aabb.minX + aabb.maxX) * 0.5D;
            double centerY = (aabb.minY + aabb.maxY) * 0.5D;
            double centerZ = (aabb.minZ + aabb.maxZ) * 0.5D;
            // The cube is centered on the box center, so it sits in the middle of the sub-level
            // whatever the sub-level's shape.
            AABB cube = new AABB(centerX - size * 0.5D, centerY - size * 0.5D, centerZ - size * 0.5D,
                    centerX + size * 0.5D, centerY + size * 0.5D, centerZ + size * 0.5D);
            drawCube(poseStack, bufferSource, sprite, cube, cameraPos);
            drew = true;
        }

        // endBatch flushes the pending geometry; it is skipped when no cube was queued this frame.
        if (drew) {
            bufferSource.endBatch();
        }
    }

    // Draws an AABB as a textured cube using the white concrete sprite in solid white.
    private static void drawCube(PoseStack poseStack, MultiBufferSource bufferSource, TextureAtlasSprite sprite,
                                 AABB aabb, Vec3 cameraPos) {
        // The no-cull render type draws both sides of each quad, so the faces show whichever way
        // their winding points.
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS));

        poseStack.pushPose();
        // The event's pose stack is relative to the camera, so the cube's min corner is moved by
        // minus the camera position; vertices are then given from 0 up to the cube's extents.
        poseStack.translate(aabb.minX - cameraPos.x, aabb.minY - cameraPos.y, aabb.minZ - cameraPos.z);

        PoseStack.Pose pose = poseStack.last();
        float minX = 0.0F;
        float minY = 0.0F;
        float minZ = 0.0F;
        float maxX = (float) (aabb.maxX - aabb.minX);
        float maxY = (float) (aabb.maxY - aabb.minY);
        float maxZ = (float) (aabb.maxZ - aabb.minZ);

        // The UVs span the whole white concrete sprite inside the block atlas.
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();

        // Six faces in order: bottom, top, -Z, +Z, -X, +X, each with its outward normal.
        face(consumer, pose, minX, minY, minZ, maxX, minY, minZ, maxX, minY, maxZ, minX, minY, maxZ, u0, u1, v0, v1, 0.0F, -1.0F, 0.0F);
        face(consumer, pose, minX, maxY, minZ, minX, maxY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ, u0, u1, v0, v1, 0.0F, 1.0F, 0.0F);
        face(consumer, pose, minX, minY, minZ, minX, maxY, minZ, maxX, maxY, minZ, maxX, minY, minZ, u0, u1, v0, v1, 0.0F, 0.0F, -1.0F);
        face(consumer, pose, maxX, minY, maxZ, maxX, maxY, maxZ, minX, maxY, maxZ, minX, minY, maxZ, u0, u1, v0, v1, 0.0F, 0.0F, 1.0F);
        face(consumer, pose, minX, minY, maxZ, minX, maxY, maxZ, minX, maxY, minZ, minX, minY, minZ, u0, u1, v0, v1, -1.0F, 0.0F, 0.0F);
        face(consumer, pose, maxX, minY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ, maxX, minY, maxZ, u0, u1, v0, v1, 1.0F, 0.0F, 0.0F);

        // Must pair with pushPose above, or the translation would leak into later rendering on the
        // same stack.
        poseStack.popPose();
    }

    /**
     * Emits one quad. The corners map to (u0,v1), (u1,v1), (u1,v0) and (u0,v0) in turn, so the
     * whole sprite is stretched over the face at any size.
     */
    private static void face(VertexConsumer consumer, PoseStack.Pose pose,
                             float x0, float y0, float z0,
                             float x1, float y1, float z1,
                             float x2, float y2, float z2,
                             float x3, float y3, float z3,
                             float u0, float u1, float v0, float v1,
                             float nx, float ny, float nz) {
        vertex(consumer, pose, x0, y0, z0, u0, v1, nx, ny, nz);
        vertex(consumer, pose, x1, y1, z1, u1, v1, nx, ny, nz);
        vertex(consumer, pose, x2, y2, z2, u1, v0, nx, ny, nz);
        vertex(consumer, pose, x3, y3, z3, u0, v0, nx, ny, nz);
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose,
                               float x, float y, float z, float u, float v,
                               float nx, float ny, float nz) {
        // Opaque white; (0,10) are the no-overlay coordinates and (240,240) is full-bright light,
        // so world lighting never darkens the marker. The normal is transformed by the same pose
        // as the position.
        consumer.addVertex(pose, x, y, z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setUv1(0, 10)
                .setUv2(240, 240)
                .setNormal(pose, nx, ny, nz);
    }
}
