// Stand-in for Sable's SubLevelPhysicsSystem: one per level; its tick does nothing while paused and
// otherwise throws while a crash armed by the host lasts.
package dev.ryanhcode.sable.sublevel.system;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

public class SubLevelPhysicsSystem {
    private static final Map<ServerLevel, SubLevelPhysicsSystem> SYSTEMS = new WeakHashMap<>();

    public int crashTicks;
    private final ServerLevel level;
    private boolean paused;

    public SubLevelPhysicsSystem(ServerLevel level) {
        this.level = level;
        SYSTEMS.put(level, this);
    }

    public static SubLevelPhysicsSystem get(ServerLevel level) {
        return SYSTEMS.get(level);
    }

    public ServerLevel getLevel() {
        return level;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void tick(SubLevelContainer container) {
        if (paused) {
            return;
        }
        if (crashTicks > 0) {
            crashTicks--;
            throw new IllegalStateException("physics tick crashed");
        }
    }
}
