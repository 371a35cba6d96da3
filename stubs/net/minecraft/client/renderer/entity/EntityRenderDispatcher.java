// Stand-in for Minecraft's EntityRenderDispatcher: decides whether an entity is drawn this frame;
// with no frustum here, every entity is.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    public boolean shouldRender(Entity entity, double camX, double camY, double camZ) {
        return true;
    }
}
