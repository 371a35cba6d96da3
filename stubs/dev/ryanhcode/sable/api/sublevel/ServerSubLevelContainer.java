// Stand-in for Sable's ServerSubLevelContainer: its tick drops removed sub-levels and ticks the others;
// a crash armed by the host makes it throw first.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;

public class ServerSubLevelContainer extends SubLevelContainer {
    public int crashTicks;
    private final ServerLevel level;
    private final List<ServerSubLevel> subLevels = new ArrayList<>();

    public ServerSubLevelContainer(ServerLevel level) {
        super(level);
        this.level = level;
    }

    public ServerLevel getLevel() {
        return level;
    }

    @Override
    public List<ServerSubLevel> getAllSubLevels() {
        return subLevels;
    }

    public void tick() {
        if (crashTicks > 0) {
            crashTicks--;
            throw new IllegalStateException("sub-level container tick crashed");
        }
        subLevels.removeIf(SubLevel::isRemoved);
        for (ServerSubLevel subLevel : subLevels) {
            subLevel.tick();
        }
    }
}
