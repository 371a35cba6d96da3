/*
 * Holds static handlers that SableBreakerMod registers on the NeoForge game bus. Server lifecycle,
 * tick and command events are forwarded to FaultRegistry and SableBreakerCommand. Player join and
 * dimension-change events resend hidden state to that player. Block and entity interaction events
 * are cancelled whenever FaultRegistry reports the target as blocked.
 */
package com.welnovia.sablebreaker;

import com.welnovia.sablebreaker.command.SableBreakerCommand;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class BreakerEvents {

    private BreakerEvents() {
    }

    /**
     * Runs in the Pre phase, so FaultRegistry advances before the rest of the server's tick work.
     */
    public static void onServerTickPre(ServerTickEvent.Pre event) {
        FaultRegistry.tick(event.getServer());
    }

    public static void onRegisterCommands(RegisterCommandsEvent event) {
        SableBreakerCommand.register(event.getDispatcher());
    }

    public static void onServerStarted(ServerStartedEvent event) {
        // The registry is loaded only once the server has fully started, and is released again on
        // stopping.
        FaultRegistry.load(event.getServer());
    }

    public static void onServerStopping(ServerStoppingEvent event) {
        FaultRegistry.unload();
    }

    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // The pattern match keeps only ServerPlayer instances, so syncing never runs for a
        // non-server player object.
        if (event.getEntity() instanceof ServerPlayer player) {
            FaultRegistry.syncHidden(player);
        }
    }

    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // This is the same sync as on login, repeated after the player moves to another dimension.
        if (event.getEntity() instanceof ServerPlayer player) {
            FaultRegistry.syncHidden(player);
        }
    }

    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (FaultRegistry.shouldBlockInteraction(event.getLevel(), event.getPos())) {
            // Cancelling the event stops the click from being processed at a blocked position.
            event.setCanceled(true);
        }
    }

    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (FaultRegistry.shouldBlockInteraction(event.getLevel(), event.getPos())) {
            event.setCanceled(true);
        }
    }

    public static void onBreakBlock(BlockEvent.BreakEvent event) {
        // BreakEvent gives a LevelAccessor; a break is checked only when that accessor is a Level
        // and is otherwise allowed through.
        if (event.getLevel() instanceof Level level && FaultRegistry.shouldBlockInteraction(level, event.getPos())) {
            event.setCanceled(true);
        }
    }

    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (FaultRegistry.shouldBlockEntityInteraction(event.getTarget())) {
            event.setCanceled(true);
        }
    }

    public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        // Interaction at a specific point on an entity gets the same check as the plain entity
        // interaction above, so both paths are blocked.
        if (FaultRegistry.shouldBlockEntityInteraction(event.getTarget())) {
            event.setCanceled(true);
        }
    }
}
