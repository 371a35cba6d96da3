// Stand-in for Sable's ClientSubLevelContainer: the client sub-levels of the client's level.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;

public class ClientSubLevelContainer extends SubLevelContainer {
    private final List<ClientSubLevel> subLevels = new ArrayList<>();

    public ClientSubLevelContainer(ClientLevel level) {
        super(level);
    }

    @Override
    public List<ClientSubLevel> getAllSubLevels() {
        return subLevels;
    }
}
