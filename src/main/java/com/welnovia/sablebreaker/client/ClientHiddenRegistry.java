package com.welnovia.sablebreaker.client;

import com.welnovia.sablebreaker.SableBreakerClientConfig;
import com.welnovia.sablebreaker.SableBreakerMod;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

/**
 * Client-side record of which sub-levels must not be rendered.
 *
 * <p>It unions two sources: ids the server has hidden and ids this client hid locally after
 * repeated render failures. Iteration always skips the union.
 */
public final class ClientHiddenRegistry {

    /**
     * Ids sent by the server. Only setServerHidden and clear change this set.
     */
    private static final Set<UUID> SERVER_HIDDEN = ConcurrentHashMap.newKeySet();
    /**
     * Ids this client hid after reaching the failure limit. Only clear removes them.
     */
    private static final Set<UUID> LOCAL_HIDDEN = ConcurrentHashMap.newKeySet();
    /**
     * Per-id failure counts. An entry is dropped once its id is hidden.
     */
    private static final Map<UUID, AtomicInteger> FAILURES = new ConcurrentHashMap<>();
    /**
     * Ids already logged by logHiddenRender. Each is logged once until the server unhides it.
     */
    private static final Set<UUID> LOGGED_HIDDEN = ConcurrentHashMap.newKeySet();

    /**
     * Holds the sub-level last returned by a wrapped iterator on this thread. It is reset when a
     * pass is filtered and when a wrapped iteration ends.
     */
    private static final ThreadLocal<ClientSubLevel> CURRENT = new ThreadLocal<>();

    private ClientHiddenRegistry() {
    }

    /**
     * Skips hidden sub-levels and wraps the result so the sub-level currently being iterated is
     * remembered, letting a thrown exception be attributed to the right sub-level.
     */
    public static Iterable<ClientSubLevel> filter(Iterable<ClientSubLevel> source) {
        CURRENT.remove();
        // With the breaker off, the source is returned unwrapped, so this iteration never sets
        // CURRENT.
        if (!SableBreakerClientConfig.RENDER_BREAKER_ENABLED.get()) {
            return source;
        }
        // When nothing is hidden, the copy is skipped, but the source is still wrapped so failures
        // can be attributed.
        if (SERVER_HIDDEN.isEmpty() && LOCAL_HIDDEN.isEmpty()) {
            return wrap(source);
        }

        // The copy fixes which ids are skipped at call time. Hides added later do not affect this
        // result.
        List<ClientSubLevel> filtered = new ArrayList<>();
        for (ClientSubLevel subLevel : source) {
            UUID id = subLevel.getUniqueId();
            if (!SERVER_HIDDEN.contains(id) && !LOCAL_HIDDEN.contains(id)) {
                filtered.add(subLevel);
            }
        }
        return wrap(filtered);
    }

    private static Iterable<ClientSubLevel> wrap(Iterable<ClientSubLevel> source) {
        return () -> new Iterator<>() {
            private final Iterator<ClientSubLevel> delegate = source.iterator();

            @Override
            public boolean hasNext() {
                boolean hasNext = delegate.hasNext();
                if (!hasNext) {
                    CURRENT.remove();
                }
                return hasNext;
            }

            @Override
            public ClientSubLevel next() {
                ClientSubLevel next = delegate.next();
                // Set before returning, so a throw while this element is handled is charged to it.
                CURRENT.set(next);
                return next;
            }
        };
    }

    /** Record a failure for whatever sub-level is currently being iterated. */
    public static void fail(Throwable t) {
        ClientSubLevel current = CURRENT.get();
        if (current == null) {
            // No sub-level is being iterated: nothing to isolate, just report.
            SableBreakerMod.LOGGER.error("SableBreaker: client render failure without a known sub-level", t);
            announce("[SableBreaker] Render failure (unknown sub-level); frame skipped");
            return;
        }
        fail(current, t);
    }

    /** Record a failure for a known sub-level; hide it once it reaches the threshold. */
    public static void fail(ClientSubLevel subLevel, Throwable t) {
        UUID id = subLevel.getUniqueId();
        // For example, with a limit of 3, the third failure hides the id and removes its counter,
        // so any later count restarts from zero.
        int count = FAILURES.computeIfAbsent(id, k -> new AtomicInteger()).incrementAndGet();
        // The floor of 1 is repeated here, so a limit of 1 hides on the first failure.
        int limit = Math.max(1, SableBreakerClientConfig.RENDER_MAX_FAILURES.get());
        if (count >= limit) {
            LOCAL_HIDDEN.add(id);
            FAILURES.remove(id);
            SableBreakerMod.LOGGER.error(
                    "SableBreaker: hiding client rendering of {} ({}) after {} failures", id, safeName(subLevel),
                    count, t);
            announce("[SableBreaker] Structure " + safeName(subLevel) + " (" + shortId(id)
                    + ") render failure; rendering hidden");
            ClientVisuals.update(id, true);
        } else {
            SableBreakerMod.LOGGER.warn("SableBreaker: client render failure {}/{} for {} ({})", count, limit, id,
                    safeName(subLevel), t);
        }
    }

    public static boolean isHidden(UUID id) {
        return SERVER_HIDDEN.contains(id) || LOCAL_HIDDEN.contains(id);
    }

    public static boolean isHidden(SubLevel subLevel) {
        return subLevel != null && isHidden(subLevel.getUniqueId());
    }

    /**
     * Hides block entities that Sable scopes to a hidden sub-level or that sit in a plot belonging
     * to one.
     */
    public static boolean shouldHideBlockEntity(BlockEntity blockEntity) {
        // Fast path: no Sable lookups while nothing is hidden.
        if (SERVER_HIDDEN.isEmpty() && LOCAL_HIDDEN.isEmpty()) {
            return false;
        }
        try {
            if (isHidden(Sable.HELPER.getContainingClient(blockEntity))) {
                return true;
            }
            if (!(blockEntity.getLevel() instanceof ClientLevel level)) {
                return false;
            }
            ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null) {
                return false;
            }
            BlockPos pos = blockEntity.getBlockPos();
            // The arithmetic shift floors block coordinates to chunk coordinates. For example, x =
            // -17 gives chunk -2, not -1.
            LevelPlot plot = container.getPlot(new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4));
            return plot != null && isHidden(plot.getSubLevel());
        } catch (Throwable ignored) {
            // A hide filter must never become a renderer crash; failing open keeps rendering alive.
            return false;
        }
    }

    /**
     * Hides entities that Sable scopes to a hidden sub-level and entities that spatially intersect
     * one. Players are never hidden.
     */
    public static boolean shouldHideEntity(Entity entity) {
        if (SERVER_HIDDEN.isEmpty() && LOCAL_HIDDEN.isEmpty()) {
            return false;
        }
        // Players, including the local one, are exempt from every check below.
        if (entity instanceof Player) {
            return false;
        }
        try {
            if (isHidden(Sable.HELPER.getTrackingOrVehicleSubLevel(entity))) {
                return true;
            }
            if (isHidden(Sable.HELPER.getContainingClient(entity))) {
                return true;
            }
            if (!(entity.level() instanceof ClientLevel level)) {
                return false;
            }
            ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null) {
                return false;
            }
            AABB entityBox = entity.getBoundingBox();
            for (ClientSubLevel subLevel : container.getAllSubLevels()) {
                if (!isHidden(subLevel.getUniqueId())) {
                    continue;
                }
                BoundingBox3dc bounds = subLevel.boundingBox();
                // The bounds are grown by one block on every side, so an entity just touching a
                // hidden structure still counts.
                if (bounds != null && bounds.toMojang().inflate(1.0).intersects(entityBox)) {
                    return true;
                }
            }
            return false;
        } catch (Throwable ignored) {
            // Fails open for the same reason as shouldHideBlockEntity.
            return false;
        }
    }

    /** Logs the first time a hidden sub-level would have used Sable's chunked render path. */
    public static void logHiddenRender(UUID id) {
        if (LOGGED_HIDDEN.add(id)) {
            SableBreakerMod.LOGGER.info("SableBreaker: skipping chunked render of hidden sub-level {}", id);
        }
    }

    /** Apply one server hide/unhide directive. */
    public static void setServerHidden(UUID id, boolean hidden) {
        // A repeated directive leaves changed false, so duplicates neither log nor touch visuals.
        boolean changed = hidden ? SERVER_HIDDEN.add(id) : SERVER_HIDDEN.remove(id);
        if (changed) {
            if (!hidden) {
                // Unhiding re-arms the one-time render log for this id.
                LOGGED_HIDDEN.remove(id);
            }
            ClientVisuals.update(id, hidden);
            SableBreakerMod.LOGGER.info("SableBreaker: server-hidden set={} (id={}, hidden={})", SERVER_HIDDEN.size(), id, hidden);
        }
    }

    /** Drops all hidden, failure and logging state. */
    public static void clear() {
        SERVER_HIDDEN.clear();
        LOCAL_HIDDEN.clear();
        FAILURES.clear();
        LOGGED_HIDDEN.clear();
        // This clears CURRENT only for the calling thread.
        CURRENT.remove();
    }

    /** True for errors that must never be swallowed, even under render isolation. */
    public static boolean isFatal(Throwable t) {
        // && binds tighter than ||. This means ThreadDeath, or any VirtualMachineError except
        // StackOverflowError. OutOfMemoryError is fatal; StackOverflowError is not.
        return t instanceof ThreadDeath || t instanceof VirtualMachineError && !(t instanceof StackOverflowError);
    }

    private static String safeName(ClientSubLevel subLevel) {
        String name = subLevel.getName();
        return name == null || name.isBlank() ? "unnamed" : name;
    }

    private static String shortId(UUID id) {
        // The first 8 characters of the canonical form, which is the part before the first dash.
        return id.toString().substring(0, 8);
    }

    private static void announce(String message) {
        if (!SableBreakerClientConfig.RENDER_ANNOUNCE.get()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Announcing before the client GUI exists is skipped.
        if (minecraft == null || minecraft.gui == null) {
            return;
        }
        minecraft.gui.getChat().addMessage(Component.literal(message));
    }
}
