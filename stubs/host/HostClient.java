// The stand-in host's client: a client level that mirrors the player's dimension, and the frame that
// runs queued packet work, Sable's render passes, the entity pass and the level stage events.
package host;

import com.mojang.blaze3d.vertex.PoseStack;
import com.welnovia.sablebreaker.client.ClientHiddenRegistry;

import dev.engine_room.flywheel.api.visualization.VisualizationManager;
import dev.engine_room.flywheel.lib.visualization.VisualizationHelper;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.render.dispatcher.VanillaSubLevelRenderDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class HostClient {
    private static final RenderType SOLID = new RenderType("solid");

    final Minecraft minecraft = new Minecraft();
    String lastFrame = "none";
    private final VanillaSubLevelRenderDispatcher subLevelRenderer = new VanillaSubLevelRenderDispatcher();
    private final EntityRenderDispatcher entityRenderer = new EntityRenderDispatcher();
    private final Map<UUID, Entity> mobs = new HashMap<>();
    private final Map<Entity, String> drawnEntities = new HashMap<>();

    /** A new client level for the player's dimension, as on login or a dimension change. */
    void joinLevel(ServerLevel level) {
        // The client level is made here from the server level's dimension alone, while a real
        // Minecraft client builds its level from what the server sends at login or on a dimension
        // change.
        minecraft.level = new ClientLevel(level.dimension());
        new ClientSubLevelContainer(minecraft.level);
        mobs.clear();
        lastFrame = "none";
        mirror(level);
    }

    void logOut() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        minecraft.level = null;
    }

    /** Adds a client sub-level, with its block entity and mob, for each new live one of the server level, and drops those gone. */
    private void mirror(ServerLevel level) {
        List<ClientSubLevel> clientSubLevels = container().getAllSubLevels();
        List<UUID> live = new ArrayList<>();
        for (ServerSubLevel subLevel : SubLevelContainer.getContainer(level).getAllSubLevels()) {
            if (!subLevel.isRemoved()) {
                live.add(subLevel.getUniqueId());
                if (find(subLevel.getUniqueId()) == null) {
                    copy(subLevel);
                }
            }
        }
        clientSubLevels.removeIf(subLevel -> !live.contains(subLevel.getUniqueId())
                && minecraft.level.entities.remove(mobs.remove(subLevel.getUniqueId())));
    }

    private void copy(ServerSubLevel server) {
        ClientLevel level = minecraft.level;
        ChunkPos plot = Host.plotChunk(server).getPos();
        ClientSubLevel subLevel = new ClientSubLevel(level, server.getUniqueId(), server.getName(), server.boundingBox(), plot);
        container().getAllSubLevels().add(subLevel);
        BlockEntity blockEntity = new BlockEntity(level, Host.blockEntityPos(plot));
        Host.plotChunk(subLevel).setBlockEntity(blockEntity);
        VisualizationHelper.tryAddBlockEntity(blockEntity);
        Entity mob = new Entity(level, Host.mobPosition(server.boundingBox()), 0.6D, 1.8D);
        level.entities.add(mob);
        Sable.HELPER.setVehicle(mob, subLevel);
        VisualizationManager.get(level).entities().queueAdd(mob);
        mobs.put(server.getUniqueId(), mob);
    }

    void frame(ServerPlayer player) {
        if (minecraft.level == null) {
            return;
        }
        // Each frame copies new sub-levels and their contents straight from the server level,
        // where a real Minecraft client gets them only through packets from the server.
        mirror(player.serverLevel());
        minecraft.runTasks();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        buffers.vertices.clear();
        buffers.batches = 0;
        List<ClientSubLevel> subLevels = container().getAllSubLevels();
        for (ClientSubLevel subLevel : subLevels) {
            subLevel.drawnPasses.clear();
            subLevel.crashing = subLevel.crashFrames > 0;
            if (subLevel.crashing) {
                subLevel.crashFrames--;
            }
        }
        Vec3 eye = player.getEyePosition();
        List<String> blockEntities = new ArrayList<>();
        subLevelRenderer.renderSectionLayer(subLevels, SOLID, new ShaderInstance(), eye.x, eye.y, eye.z,
                new Matrix4f(), new Matrix4f(), 0.0F);
        subLevelRenderer.renderAfterSections(subLevels, eye.x, eye.y, eye.z, new Matrix4f(), new Matrix4f(), 0.0F);
        subLevelRenderer.renderBlockEntities(subLevels, blockEntity -> blockEntities.add(Sable.HELPER.getContaining(blockEntity).getName()),
                eye.x, eye.y, eye.z, 0.0F);
        drawnEntities.clear();
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (entityRenderer.shouldRender(entity, eye.x, eye.y, eye.z)) {
                drawnEntities.put(entity, Sable.HELPER.getTrackingOrVehicleSubLevel(entity).getName());
            }
        }
        Camera camera = new Camera(eye);
        // Every stage event is posted here in one run after all drawing is done, each with a fresh
        // pose stack, whereas NeoForge posts each stage from within the level render at the point
        // that stage names.
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, camera, new PoseStack()));
        }
        lastFrame = "sections=" + drawn(subLevels, "sections") + " after_sections=" + drawn(subLevels, "after_sections")
                + " block_entities=" + blockEntities + " entities=" + drawnEntities.values().stream().sorted().toList()
                + " markers=" + markers(buffers.vertices, eye) + " vertices=" + buffers.vertices.size()
                + " batches=" + buffers.batches;
    }

    /** The client's state of one sub-level, for show. */
    void showSubLevel(UUID id) {
        ClientSubLevel subLevel = find(id);
        if (subLevel == null) {
            return;
        }
        VisualizationManager visuals = VisualizationManager.get(minecraft.level);
        BlockEntity blockEntity = Host.plotChunk(subLevel).getBlockEntities().values().iterator().next();
        Entity mob = mobs.get(id);
        List<String> withVisuals = new ArrayList<>();
        if (visuals.blockEntities().has(blockEntity)) {
            withVisuals.add("block_entity");
        }
        if (visuals.entities().has(mob)) {
            withVisuals.add("mob");
        }
        System.out.println("  client " + subLevel.getName() + ": hidden=" + ClientHiddenRegistry.isHidden(id)
                + " drawn=" + subLevel.drawnPasses + " mob_drawn=" + drawnEntities.containsKey(mob) + " visuals=" + withVisuals);
    }

    ClientSubLevel subLevel(String name) {
        for (ClientSubLevel subLevel : container().getAllSubLevels()) {
            if (subLevel.getName().equals(name)) {
                return subLevel;
            }
        }
        throw new IllegalArgumentException("No client sub-level named " + name);
    }

    private ClientSubLevel find(UUID id) {
        for (ClientSubLevel subLevel : container().getAllSubLevels()) {
            if (subLevel.getUniqueId().equals(id)) {
                return subLevel;
            }
        }
        return null;
    }

    private ClientSubLevelContainer container() {
        return SubLevelContainer.getContainer(minecraft.level);
    }

    private static List<String> drawn(List<ClientSubLevel> subLevels, String pass) {
        return subLevels.stream().filter(subLevel -> subLevel.drawnPasses.contains(pass)).map(ClientSubLevel::getName).toList();
    }

    /** Each 24 vertices given to the buffer source as a cube: its edge and centre in the world. */
    private static List<String> markers(List<Vector3f> vertices, Vec3 camera) {
        List<String> cubes = new ArrayList<>();
        for (int start = 0; start + 24 <= vertices.size(); start += 24) {
            Vector3f min = new Vector3f(Float.MAX_VALUE);
            Vector3f max = new Vector3f(-Float.MAX_VALUE);
            for (Vector3f vertex : vertices.subList(start, start + 24)) {
                min.min(vertex);
                max.max(vertex);
            }
            cubes.add(String.format(Locale.ROOT, "cube %.1f at (%.1f, %.1f, %.1f)", max.x - min.x,
                    camera.x + (min.x + max.x) / 2, camera.y + (min.y + max.y) / 2, camera.z + (min.z + max.z) / 2));
        }
        return cubes;
    }
}
