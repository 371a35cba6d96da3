// Stand-in for Minecraft's ServerPlayer: the server's side of the one connected player, whose system
// messages print one line each.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player {
    public ServerPlayer(ServerLevel level, Vec3 position) {
        super(level, position);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level;
    }

    public void sendSystemMessage(Component message) {
        System.out.println(message.getString());
    }
}
