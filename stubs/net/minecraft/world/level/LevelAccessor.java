// Stand-in for Minecraft's LevelAccessor: what block events hand their level as.
package net.minecraft.world.level;

public interface LevelAccessor {
}
