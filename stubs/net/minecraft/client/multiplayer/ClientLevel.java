// Stand-in for Minecraft's ClientLevel: the client's copy of the player's dimension.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension);
    }

    public Iterable<Entity> entitiesForRendering() {
        return entities;
    }
}
