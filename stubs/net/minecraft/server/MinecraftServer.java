// Stand-in for Minecraft's MinecraftServer: its levels, the overworld first, and its tick count.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;

public class MinecraftServer {
    public final List<ServerLevel> levels = new ArrayList<>();
    public int tickCount;

    public Iterable<ServerLevel> getAllLevels() {
        return levels;
    }

    public ServerLevel overworld() {
        return levels.get(0);
    }

    public int getTickCount() {
        return tickCount;
    }
}
