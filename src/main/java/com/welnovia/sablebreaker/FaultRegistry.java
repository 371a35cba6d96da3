/*
 * Implements a per-structure circuit breaker over Sable sub-levels. report counts failures of each
 * sub-level within a rolling game-tick window; once the count reaches the configured threshold,
 * the sub-level is marked faulted, written to BreakerSavedData, hidden on clients and announced,
 * and physics may be paused and a dismantle queued. The guard methods read the same static state
 * and return early while the hasFaulted flag is false; the chunk guard reads a cached chunk set
 * instead of scanning. tick must run once per server tick to re-apply a restored pause, fire a
 * scheduled resume, rebuild the chunk cache and run due dismantles. load rebuilds records from
 * saved data at server start and unload resets all static state.
 */
package com.welnovia.sablebreaker;

import com.welnovia.sablebreaker.data.BreakerSavedData;
import com.welnovia.sablebreaker.network.HideSubLevelPayload;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;

public final class FaultRegistry {

    /**
     * Mutable failure state for one sub-level. Fields are volatile, so writes made by report
     * become visible to any thread that later reads them.
     */
    public static final class FaultRecord {
        public final UUID id;
        public volatile String dimension;
        public volatile String name;
        public volatile String position;
        public volatile int failures;
        /**
         * A value of -1 means not yet set; report treats a negative firstFailureTick as the start
         * of a new window.
         */
        public volatile long firstFailureTick = -1;
        public volatile long lastFailureTick = -1;
        public volatile long faultedAtTick = -1;
        public volatile boolean faulted;
        public volatile String lastError = "";

        /**
         * Null arguments are replaced by defaults, so the formatting and announce code never meets
         * a null name or position.
         */
        FaultRecord(UUID id, String dimension, String name, String position) {
            this.id = id;
            this.dimension = dimension == null ? "" : dimension;
            this.name = name == null ? "unnamed" : name;
            this.position = position == null ? "unknown" : position;
        }
    }

    /**
     * Keyed by sub-level UUID. Holds both records that are still counting and records that are
     * faulted; an id with no record is treated as not faulted.
     */
    private static final Map<UUID, FaultRecord> RECORDS = new ConcurrentHashMap<>();
    /**
     * Remaining forced failures per structure, filled by scheduleTestFailures and drained by
     * consumeTestFailure.
     */
    private static final Map<UUID, AtomicInteger> TEST_FAILURES = new ConcurrentHashMap<>();
    /**
     * FIFO queue. processDismantles stops at the first request that is not yet due, so later
     * entries wait behind it even if they are due.
     */
    private static final Queue<DismantleRequest> DISMANTLES = new ConcurrentLinkedQueue<>();

    /** True while at least one structure is faulted; lets hot-path guards short-circuit. */
    private static volatile boolean hasFaulted = false;
    /**
     * Whether this class has paused physics. It is persisted through persistPhysics and restored
     * by load.
     */
    private static volatile boolean physicsFrozen = false;
    /**
     * When set, the next refreshChunkCache rebuilds regardless of the 10-tick interval.
     */
    private static volatile boolean chunkCacheDirty = true;
    /**
     * Set by load when the saved state says physics is frozen; the next tick applies the pause
     * once and clears it.
     */
    private static boolean physicsRestorePending = false;
    /**
     * A pending timed resume. Null means none is scheduled; physicsResumeAt is compared against
     * this level's game time.
     */
    private static ServerLevel physicsResumeLevel = null;
    private static long physicsResumeAt = 0;
    /**
     * Replaced wholesale rather than mutated, so shouldSkipChunk sees either the old set or the
     * new one, never a partly built set.
     */
    private static Set<LevelChunk> faultedChunks = Collections.emptySet();
    /**
     * Server tick count of the last rebuild. The initial dirty flag forces the first rebuild
     * whatever this holds.
     */
    private static long chunkCacheTick = Long.MIN_VALUE;
    /**
     * Game tick of the last logged container or physics failure, used to rate-limit logging; 0
     * means none has been logged yet.
     */
    private static long lastContainerLog = 0;
    private static long lastPhysicsLog = 0;

    private FaultRegistry() {
    }

    /* ------------------------------------------------------------------ guards */

    public static boolean isFaulted(UUID id) {
        // Returns false both for an unknown id and for a record that is still counting toward the
        // threshold.
        FaultRecord record = RECORDS.get(id);
        return record != null && record.faulted;
    }

    public static boolean isFaulted(SubLevel subLevel) {
        return subLevel != null && isFaulted(subLevel.getUniqueId());
    }

    /** True for errors that must not be swallowed; stack overflows are treated as recoverable. */
    public static boolean isFatal(Throwable failure) {
        // && binds tighter than ||, so this reads as ThreadDeath, or any VirtualMachineError such
        // as OutOfMemoryError, except StackOverflowError.
        return failure instanceof ThreadDeath
                || failure instanceof VirtualMachineError && !(failure instanceof StackOverflowError);
    }

    /* ------------------------------------------------------------------ failures */

    /**
     * Records a failure for a sub-level. Once the failure count inside the configured window
     * reaches the threshold, the sub-level is faulted, persisted, hidden and optionally dismantled.
     */
    public static void report(ServerLevel level, ServerSubLevel subLevel, Throwable failure) {
        // With the breaker disabled, failures are not counted at all, so nothing accumulates
        // toward a later fault.
        if (!BreakerConfig.ENABLED.get()) {
            return;
        }
        // The whole body is wrapped, so a failure while recording never propagates into the
        // caller's tick.
        try {
            UUID id = subLevel.getUniqueId();
            String dimension = dimensionKey(level);
            String name = displayName(subLevel);
            String position = describePosition(subLevel);

            // computeIfAbsent creates the record only once per id. The identity fields are
            // refreshed on every report, so the latest name and position appear in messages.
            FaultRecord record = RECORDS.computeIfAbsent(id, unused -> new FaultRecord(id, dimension, name, position));
            record.dimension = dimension;
            record.name = name;
            record.position = position;

            // Once faulted, further failures are ignored and the counters stay as they were at the
            // moment of faulting.
            if (record.faulted) {
                return;
            }

            long now = level.getGameTime();
            int window = BreakerConfig.WINDOW_TICKS.get();
            // Window example: window 100 with the first failure at tick 1000. A failure at tick
            // 1100 still counts (100 is not > 100); one at tick 1101 resets the count to 0 and
            // then increments it to 1.
            if (record.firstFailureTick < 0 || now - record.firstFailureTick > window) {
                record.firstFailureTick = now;
                record.failures = 0;
            }
            record.failures++;
            record.lastFailureTick = now;
            record.lastError = failure.getClass().getName() + ": " + failure.getMessage();

            // The threshold is at least 1 even if the config holds 0 or a negative value. With
            // MAX_FAILURES 3, the third failure inside one window faults the sub-level.
            int threshold = Math.max(1, BreakerConfig.MAX_FAILURES.get());
            if (record.failures < threshold) {
                SableBreakerMod.LOGGER.debug("SableBreaker: sub-level {} failure {}/{}: {}",
                        id, record.failures, threshold, record.lastError);
                return;
            }

            // In-memory flags are set before persisting, so the guards react even if the save
            // fails. The dirty flag makes the next tick include this sub-level's chunks, and
            // clearing physicsResumeLevel cancels any pending resume countdown.
            record.faulted = true;
            record.faultedAtTick = now;
            hasFaulted = true;
            chunkCacheDirty = true;
            physicsResumeLevel = null;

            try {
                // A persist failure is only logged; hiding, announcing and the later steps still
                // run.
                BreakerSavedData.get(level).addFaulted(id, dimension, name, position);
            } catch (Throwable saveFailure) {
                SableBreakerMod.LOGGER.warn("SableBreaker: failed to persist fault state for {}", id, saveFailure);
            }

            // Hides the structure for every player in this dimension only; players who join later
            // receive the state through syncHidden.
            sendHide(level, id, true);

            String message = "[SableBreaker] Structure " + name + " (" + shortId(id) + ") faulted after "
                    + record.failures + " failures at " + position
                    + ". Use /sablebreaker release " + id + " to restore";
            announce(level, message);
            SableBreakerMod.LOGGER.error("SableBreaker: sub-level {} ({}) faulted after {} failures", id, name, record.failures);
            if (BreakerConfig.LOG_STACK_TRACES.get()) {
                SableBreakerMod.LOGGER.error("SableBreaker: last exception for {}", id, failure);
            }

            // freezePhysics pauses the physics system of every level, not only the one that
            // failed.
            if (BreakerConfig.FREEZE_PHYSICS.get()) {
                freezePhysics(level);
            }

            if (BreakerConfig.AUTO_DISMANTLE.get()) {
                // The dismantle becomes due at now plus the delay, measured in this level's game
                // time.
                queueDismantle(level, id, now + BreakerConfig.DISMANTLE_DELAY_TICKS.get());
            }
        } catch (Throwable internal) {
            SableBreakerMod.LOGGER.error("SableBreaker: failed to record sub-level failure", internal);
        }
    }

    /** Reports a container-level (not sub-level specific) failure, for example during container tick. */
    public static void reportContainer(ServerSubLevelContainer container, Throwable failure) {
        if (!BreakerConfig.ENABLED.get()) {
            return;
        }
        try {
            ServerLevel level = container.getLevel();
            long now = level.getGameTime();
            // Logs at most once per 200 game ticks. Example: logged at tick 500, a failure at tick
            // 650 is silent and one at tick 700 logs again. A value of 0 forces the first log.
            if (now - lastContainerLog >= 200 || lastContainerLog == 0) {
                lastContainerLog = now;
                SableBreakerMod.LOGGER.error("SableBreaker: sub-level container tick failed in {}", dimensionKey(level), failure);
            }
            // The pause is re-applied on every container failure; freezePhysics announces only on
            // the first transition.
            if (BreakerConfig.FREEZE_PHYSICS.get()) {
                freezePhysics(level);
            }
        } catch (Throwable internal) {
            SableBreakerMod.LOGGER.error("SableBreaker: failed to record container failure", internal);
        }
    }

    /** Reports a physics tick failure. */
    public static void reportPhysics(SubLevelPhysicsSystem system, Throwable failure) {
        if (!BreakerConfig.ENABLED.get()) {
            return;
        }
        try {
            ServerLevel level = system.getLevel();
            long now = level.getGameTime();
            // Same rate limit as reportContainer, but with its own timestamp, so each kind of
            // failure logs independently.
            if (now - lastPhysicsLog >= 200 || lastPhysicsLog == 0) {
                lastPhysicsLog = now;
                SableBreakerMod.LOGGER.error("SableBreaker: physics tick failed in {}", dimensionKey(level), failure);
            }
            if (BreakerConfig.FREEZE_PHYSICS.get()) {
                freezePhysics(level);
            }
        } catch (Throwable internal) {
            SableBreakerMod.LOGGER.error("SableBreaker: failed to record physics failure", internal);
        }
    }

    /**
     * Pauses every level on each call, but persists and announces only when physics was not
     * already frozen. Clearing physicsResumeLevel means a new failure during a resume countdown
     * keeps physics paused.
     */
    private static void freezePhysics(ServerLevel level) {
        MinecraftServer server = level.getServer();
        boolean wasFrozen = physicsFrozen;
        applyPhysicsPause(server);
        physicsFrozen = true;
        physicsResumeLevel = null;
        if (!wasFrozen) {
            persistPhysics(level, true);
            announce(level, "[SableBreaker] Physics paused");
        }
    }

    /* ------------------------------------------------------------------ ticking */

    public static void tick(MinecraftServer server) {
        // Applies the pause restored by load once, on the first tick after loading.
        if (physicsRestorePending) {
            applyPhysicsPause(server);
            physicsRestorePending = false;
        }

        // Fires once, when the scheduled level's game time reaches physicsResumeAt; clearing
        // physicsResumeLevel stops it from firing again.
        if (physicsResumeLevel != null && physicsResumeLevel.getGameTime() >= physicsResumeAt) {
            ServerLevel level = physicsResumeLevel;
            applyPhysicsResume(server);
            physicsFrozen = false;
            physicsResumeLevel = null;
            persistPhysics(level, false);
            announce(level, "[SableBreaker] Physics resumed");
        }
        // The chunk cache is rebuilt before dismantles run, so a sub-level dismantled this tick
        // only marks the cache dirty for the next tick.
        refreshChunkCache(server);
        processDismantles();
    }

    /** Rebuilds the cache of chunks owned by currently faulted sub-levels at most once every 10 ticks. */
    private static void refreshChunkCache(MinecraftServer server) {
        // With nothing faulted, the cache is emptied and the clock updated. The dirty flag is
        // cleared, so the next fault must set it again, which report does.
        if (!hasFaulted) {
            if (!faultedChunks.isEmpty()) {
                faultedChunks = Collections.emptySet();
            }
            chunkCacheTick = server.getTickCount();
            chunkCacheDirty = false;
            return;
        }
        long tick = server.getTickCount();
        // Rebuilds when the cache is dirty or when at least 10 server ticks have passed since the
        // last rebuild.
        if (!chunkCacheDirty && tick - chunkCacheTick < 10) {
            return;
        }
        // An identity-based set matches chunks by reference, the same LevelChunk objects later
        // passed to shouldSkipChunk, without relying on LevelChunk equality.
        Set<LevelChunk> set = Collections.newSetFromMap(new IdentityHashMap<>());
        for (ServerLevel candidateLevel : server.getAllLevels()) {
            // Each level is wrapped on its own, so a failure in one dimension does not stop the
            // others; the new set then holds only what was gathered.
            try {
                ServerSubLevelContainer container = SubLevelContainer.getContainer(candidateLevel);
                if (container == null) {
                    continue;
                }
                for (ServerSubLevel subLevel : container.getAllSubLevels()) {
                    if (!isFaulted(subLevel.getUniqueId())) {
                        continue;
                    }
                    // Only the plot's loaded chunks are added, and holders without a chunk are
                    // skipped.
                    for (PlotChunkHolder holder : subLevel.getPlot().getLoadedChunks()) {
                        LevelChunk chunk = holder.getChunk();
                        if (chunk != null) {
                            set.add(chunk);
                        }
                    }
                }
            } catch (Throwable failure) {
                SableBreakerMod.LOGGER.warn("SableBreaker: failed to refresh frozen chunks in {}", dimensionKey(candidateLevel), failure);
            }
        }
        faultedChunks = set;
        chunkCacheTick = tick;
        chunkCacheDirty = false;
    }

    /** True when the chunk belongs to a faulted sub-level and ticking must be blocked. */
    public static boolean shouldSkipChunk(Level level, LevelChunk chunk) {
        // Reads only the cached set. A sub-level that faulted this tick is not skipped until the
        // next tick's rebuild adds its chunks.
        return hasFaulted && chunk != null && faultedChunks.contains(chunk);
    }

    /** True when the block entity belongs to a faulted sub-level and must not tick. */
    public static boolean shouldSkipTicker(Level level, TickingBlockEntity ticker) {
        if (!hasFaulted || ticker == null) {
            return false;
        }
        try {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null) {
                return false;
            }
            BlockPos pos = ticker.getPos();
            // Shifting right by 4 divides by 16 and rounds toward negative infinity. Example:
            // block x = -1 gives chunk x = -1, not 0.
            ChunkPos chunkPos = new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4);
            // The plot lookup covers tickers inside a sub-level's plot area; the block-entity
            // lookup below asks Sable for the containing sub-level as a fallback.
            LevelPlot plot = container.getPlot(chunkPos);
            if (plot != null && isFaulted(plot.getSubLevel())) {
                return true;
            }
            BlockEntity blockEntity = level.getBlockEntity(pos);
            return blockEntity != null && isFaulted(Sable.HELPER.getContaining(blockEntity));
        } catch (Throwable failure) {
            return false;
        }
    }

    /** True when the entity should not tick because it is in a faulted sub-level. Players are never blocked. */
    public static boolean shouldSkipEntity(Entity entity) {
        // Players always tick, even when standing inside a faulted structure.
        if (!hasFaulted || entity instanceof Player) {
            return false;
        }
        return isEntityFaulted(entity);
    }

    /** True when the non-player entity belongs to a faulted sub-level (tracked by or riding in it, contained in it, or touching its bounds). */
    public static boolean isEntityFaulted(Entity entity) {
        if (!hasFaulted || entity instanceof Player) {
            return false;
        }
        try {
            // Checks run from cheapest to costliest: tracking or vehicle sub-level, then
            // containing sub-level, then a scan of every sub-level's bounds.
            if (isFaulted(Sable.HELPER.getTrackingOrVehicleSubLevel(entity))) {
                return true;
            }
            if (isFaulted(Sable.HELPER.getContaining(entity))) {
                return true;
            }
            if (!(entity.level() instanceof ServerLevel level)) {
                return false;
            }
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null) {
                return false;
            }
            AABB box = entity.getBoundingBox();
            for (SubLevel subLevel : container.getAllSubLevels()) {
                if (!isFaulted(subLevel.getUniqueId())) {
                    continue;
                }
                BoundingBox3dc bounds = subLevel.boundingBox();
                // The box is inflated by 0.5 on every side, so an entity within half a block of a
                // faulted sub-level's bounds also counts.
                if (bounds != null && bounds.toMojang().inflate(0.5).intersects(box)) {
                    return true;
                }
            }
            return false;
        } catch (Throwable failure) {
            return false;
        }
    }

    /** True when the position belongs to or lies within a faulted sub-level and interaction must be blocked. */
    public static boolean shouldBlockInteraction(Level level, BlockPos pos) {
        // Uses the same layered checks as shouldSkipTicker and isEntityFaulted, adding a bounds
        // test on the block's center.
        if (!hasFaulted || pos == null) {
            return false;
        }
        try {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null) {
                return false;
            }
            ChunkPos chunkPos = new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4);
            LevelPlot plot = container.getPlot(chunkPos);
            if (plot != null && isFaulted(plot.getSubLevel())) {
                return true;
            }
            if (isFaulted(Sable.HELPER.getContaining(level, pos))) {
                return true;
            }
            // Example: pos (3, 64, -2) gives the point (3.5, 64.5, -1.5), which is tested against
            // each faulted sub-level's bounds inflated by 0.5.
            Vec3 point = Vec3.atCenterOf(pos);
            for (SubLevel subLevel : container.getAllSubLevels()) {
                if (!isFaulted(subLevel.getUniqueId())) {
                    continue;
                }
                BoundingBox3dc bounds = subLevel.boundingBox();
                if (bounds != null && bounds.toMojang().inflate(0.5).contains(point)) {
                    return true;
                }
            }
            BlockEntity blockEntity = level.getBlockEntity(pos);
            return blockEntity != null && isFaulted(Sable.HELPER.getContaining(blockEntity));
        } catch (Throwable failure) {
            return false;
        }
    }

    /** True when the entity belongs to a faulted sub-level and must not be interacted with. */
    public static boolean shouldBlockEntityInteraction(Entity entity) {
        return isEntityFaulted(entity);
    }

    /* ------------------------------------------------------------------ release / dismantle */

    public static boolean release(ServerLevel level, UUID id) {
        // Removing the record both unfaults the sub-level and resets its counters. A record that
        // was only counting is also removed, and the method still returns true.
        FaultRecord record = RECORDS.remove(id);
        if (record == null) {
            return false;
        }
        try {
            BreakerSavedData.get(level).removeFaulted(id);
        } catch (Throwable failure) {
            SableBreakerMod.LOGGER.warn("SableBreaker: failed to persist release of {}", id, failure);
        }
        sendHide(level, id, false);
        chunkCacheDirty = true;
        // Recomputes hasFaulted from the remaining records, which also empties the chunk set when
        // none remain.
        refreshFaultedFlag();

        // Physics restoration happens only when the last fault is gone: the pending restore is
        // cancelled, the unfrozen state is saved and a resume is scheduled.
        if (!hasFaulted) {
            physicsRestorePending = false;
            persistPhysics(level, false);
            schedulePhysicsResume(level, BreakerConfig.PHYSICS_RESUME_DELAY_TICKS.get());
        }

        announce(level, "[SableBreaker] Structure " + record.name + " (" + shortId(id) + ") released");
        return true;
    }

    public static int resumeAll(ServerLevel level) {
        List<UUID> released = new ArrayList<>();
        // The faulted ids are collected before clearing, so the saved data and the clients can be
        // updated afterwards.
        for (FaultRecord record : RECORDS.values()) {
            if (record.faulted) {
                released.add(record.id);
            }
        }
        // Also drops records that are only counting, along with every scheduled test failure.
        RECORDS.clear();
        TEST_FAILURES.clear();
        chunkCacheDirty = true;
        refreshFaultedFlag();

        try {
            BreakerSavedData data = BreakerSavedData.get(level);
            for (UUID id : released) {
                data.removeFaulted(id);
            }
            data.setPhysicsFrozen(false);
        } catch (Throwable failure) {
            SableBreakerMod.LOGGER.warn("SableBreaker: failed to persist resume", failure);
        }

        for (UUID id : released) {
            sendHide(level, id, false);
        }
        // Cancelling the pending restore stops a pause restored by load from being re-applied
        // after this release.
        physicsRestorePending = false;
        persistPhysics(level, false);
        schedulePhysicsResume(level, BreakerConfig.PHYSICS_RESUME_DELAY_TICKS.get());
        announce(level, "[SableBreaker] Released " + released.size() + " structure(s)");
        return released.size();
    }

    /**
     * Schedules and announces the resume after the given delay. With physics not frozen, this only
     * cancels any earlier schedule.
     */
    private static void schedulePhysicsResume(ServerLevel level, int delayTicks) {
        // Example: with physics frozen, game time 2000 and delay 100, physicsResumeAt becomes 2100
        // and tick resumes physics once game time reaches 2100.
        if (!physicsFrozen) {
            physicsResumeLevel = null;
            return;
        }
        // A zero or negative delay resumes at once, with the same steps tick performs for a timed
        // resume.
        if (delayTicks <= 0) {
            applyPhysicsResume(level.getServer());
            physicsFrozen = false;
            physicsResumeLevel = null;
            persistPhysics(level, false);
            announce(level, "[SableBreaker] Physics resumed");
            return;
        }
        physicsResumeLevel = level;
        physicsResumeAt = level.getGameTime() + delayTicks;
        announce(level, "[SableBreaker] Physics will resume in " + delayTicks + " ticks");
    }

    /* ------------------------------------------------------------------ lifecycle */

    public static void load(MinecraftServer server) {
        // In-memory state is cleared before reading, so nothing from a previous server carries
        // over even if reading fails.
        RECORDS.clear();
        TEST_FAILURES.clear();
        DISMANTLES.clear();
        try {
            // Reads the saved state through the overworld level.
            BreakerSavedData data = BreakerSavedData.get(server.overworld());
            for (Map.Entry<UUID, BreakerSavedData.StoredFault> entry : data.faulted().entrySet()) {
                BreakerSavedData.StoredFault stored = entry.getValue();
                // Blank or missing names and positions are replaced, matching the defaults
                // FaultRecord uses for null.
                String name = stored.name() == null || stored.name().isBlank() ? "restored" : stored.name();
                String position = stored.position() == null || stored.position().isBlank() ? "unknown" : stored.position();
                FaultRecord record = new FaultRecord(entry.getKey(), stored.dimension(), name, position);
                record.faulted = true;
                // The failure count is set to the current threshold so listings show a full count;
                // the tick fields stay at -1.
                record.failures = Math.max(1, BreakerConfig.MAX_FAILURES.get());
                RECORDS.put(entry.getKey(), record);
            }
            // Only the flag is restored here; the pause itself is applied on the next tick through
            // physicsRestorePending.
            physicsFrozen = data.physicsFrozen();
            physicsRestorePending = physicsFrozen;
            physicsResumeLevel = null;
            chunkCacheDirty = true;
            refreshFaultedFlag();
        } catch (Throwable failure) {
            SableBreakerMod.LOGGER.error("SableBreaker: failed to load saved fault state", failure);
        }
    }

    /**
     * Resets every static field so a later server start inherits no records, queued dismantles,
     * pause state or log timestamps.
     */
    public static void unload() {
        RECORDS.clear();
        TEST_FAILURES.clear();
        DISMANTLES.clear();
        faultedChunks = Collections.emptySet();
        physicsFrozen = false;
        hasFaulted = false;
        chunkCacheDirty = true;
        physicsRestorePending = false;
        physicsResumeLevel = null;
        lastContainerLog = 0;
        lastPhysicsLog = 0;
    }

    /* ------------------------------------------------------------------ testing */

    /** Consumes one scheduled test failure; returns true when a failure was queued for this structure. */
    public static boolean consumeTestFailure(UUID id) {
        AtomicInteger pending = TEST_FAILURES.get(id);
        if (pending == null) {
            return false;
        }
        // Example with amount 2: the first call leaves 1 and returns true, the second reaches 0,
        // removes the entry and returns true, and a third finds no entry and returns false.
        if (pending.decrementAndGet() <= 0) {
            TEST_FAILURES.remove(id);
        }
        return true;
    }

    /** Schedules the given number of forced failures for a live, not yet faulted structure. */
    public static boolean scheduleTestFailures(ServerLevel level, UUID id, int amount) {
        ServerSubLevel subLevel = find(level, id);
        if (subLevel == null || subLevel.isRemoved() || isFaulted(id)) {
            return false;
        }
        // Replaces any earlier pending count rather than adding to it; an amount of 0 or less
        // becomes 1.
        TEST_FAILURES.put(id, new AtomicInteger(Math.max(1, amount)));
        return true;
    }

    /* ------------------------------------------------------------------ lookup */

    public static ServerSubLevel find(ServerLevel level, UUID id) {
        // Linear scan of the level's container, including sub-levels already marked removed.
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return null;
        }
        for (ServerSubLevel subLevel : container.getAllSubLevels()) {
            if (id.equals(subLevel.getUniqueId())) {
                return subLevel;
            }
        }
        return null;
    }

    /** Matches any sub-level whose UUID string starts with the given prefix (case-insensitive). */
    public static ServerSubLevel findByPrefix(ServerLevel level, String prefix) {
        // Both sides are lowercased with Locale.ROOT, so matching does not depend on the default
        // locale. The first match in container order wins, and an empty prefix matches the first
        // sub-level.
        String needle = prefix.toLowerCase(Locale.ROOT);
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return null;
        }
        for (ServerSubLevel subLevel : container.getAllSubLevels()) {
            if (subLevel.getUniqueId().toString().toLowerCase(Locale.ROOT).startsWith(needle)) {
                return subLevel;
            }
        }
        return null;
    }

    public static List<ServerSubLevel> all(ServerLevel level) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return List.of();
        }
        List<ServerSubLevel> result = new ArrayList<>();
        for (ServerSubLevel subLevel : container.getAllSubLevels()) {
            // Sub-levels already marked removed are left out of the result.
            if (!subLevel.isRemoved()) {
                result.add(subLevel);
            }
        }
        return result;
    }

    /**
     * Finds the best target for a command issued by the given player: the nearest
     * sub-level, prioritizing sub-levels whose bounding boxes intersect the player's view ray.
     */
    public static ServerSubLevel findTarget(ServerLevel level, ServerPlayer player) {
        // Without a player, the first live sub-level in container order is returned.
        if (player == null) {
            List<ServerSubLevel> subLevels = all(level);
            return subLevels.isEmpty() ? null : subLevels.get(0);
        }
        Vec3 eye = player.getEyePosition();
        // The view ray is 64 blocks long.
        Vec3 reach = eye.add(player.getViewVector(1.0F).scale(64.0D));
        ServerSubLevel best = null;
        double bestScore = Double.MAX_VALUE;
        for (ServerSubLevel subLevel : all(level)) {
            BoundingBox3dc bounds = subLevel.boundingBox();
            if (bounds == null) {
                continue;
            }
            Optional<Vec3> hit = bounds.toMojang().clip(eye, reach);
            double score;
            if (hit.isPresent()) {
                // A hit lies at most 64 blocks away, so its score is at most 4096 - 10000 = -5904,
                // while a miss scores 0 or more. Any ray hit therefore beats every miss, and among
                // hits the nearest entry point wins.
                score = eye.distanceToSqr(hit.get()) - 10000.0D;
            } else {
                Vector3d center = bounds.center();
                score = eye.distanceToSqr(center.x, center.y, center.z);
            }
            // The comparison is strict, so on a tie the earlier sub-level in container order is
            // kept.
            if (score < bestScore) {
                bestScore = score;
                best = subLevel;
            }
        }
        return best;
    }

    public static double distanceTo(ServerSubLevel subLevel, Vec3 origin) {
        BoundingBox3dc bounds = subLevel.boundingBox();
        if (bounds == null) {
            // -1 marks a sub-level without bounds, since a real distance is never negative.
            return -1.0D;
        }
        Vector3d center = bounds.center();
        return Math.sqrt(origin.distanceToSqr(center.x, center.y, center.z));
    }

    /* ------------------------------------------------------------------ formatting */

    public static String displayName(ServerSubLevel subLevel) {
        String name = subLevel.getName();
        return name == null || name.isBlank() ? "unnamed" : name;
    }

    public static String describePosition(ServerSubLevel subLevel) {
        BoundingBox3dc bounds = subLevel.boundingBox();
        if (bounds == null) {
            return "unknown";
        }
        Vector3d center = bounds.center();
        // Locale.ROOT keeps a dot as the decimal separator; the text is the bounds center with one
        // decimal place.
        return String.format(Locale.ROOT, "(%.1f, %.1f, %.1f)", center.x, center.y, center.z);
    }

    public static String describeSize(ServerSubLevel subLevel) {
        BoundingBox3dc bounds = subLevel.boundingBox();
        if (bounds == null) {
            return "unknown";
        }
        // The size is the extent on each axis. Example: minX 0 and maxX 12.5 give 12.5 for x.
        return String.format(Locale.ROOT, "%.1fx%.1fx%.1f",
                bounds.maxX() - bounds.minX(),
                bounds.maxY() - bounds.minY(),
                bounds.maxZ() - bounds.minZ());
    }

    /* ------------------------------------------------------------------ dismantle */

    /** Dismantles a sub-level immediately; returns false when it cannot be found. */
    public static boolean dismantleNow(ServerLevel level, UUID id) {
        // Skips the queue and the faulted check, so any live sub-level can be dismantled this way.
        ServerSubLevel subLevel = find(level, id);
        if (subLevel == null) {
            return false;
        }
        performDismantle(new DismantleRequest(level, id, level.getGameTime()));
        return true;
    }

    private static void queueDismantle(ServerLevel level, UUID id, long executeAt) {
        DISMANTLES.add(new DismantleRequest(level, id, executeAt));
        SableBreakerMod.LOGGER.warn("SableBreaker: scheduled dismantle of {} at tick {}", id, executeAt);
    }

    private static void processDismantles() {
        if (DISMANTLES.isEmpty()) {
            return;
        }
        while (true) {
            DismantleRequest request = DISMANTLES.peek();
            // Each request is due against its own level's game time; an empty queue gives a null
            // head and ends the loop.
            if (request == null || request.executeAt() > request.level().getGameTime()) {
                break;
            }
            // The request is removed before it runs, so a request that fails is not retried. A
            // structure released since it was queued is no longer faulted and is kept.
            DISMANTLES.poll();
            if (isFaulted(request.id())) {
                performDismantle(request);
            }
        }
    }

    private static void performDismantle(DismantleRequest request) {
        ServerSubLevel subLevel = find(request.level(), request.id());
        // A sub-level that is already gone only has its record dropped; no blocks are destroyed
        // and no announcement is made.
        if (subLevel == null || subLevel.isRemoved()) {
            RECORDS.remove(request.id());
            refreshFaultedFlag();
            chunkCacheDirty = true;
            return;
        }
        SableBreakerMod.LOGGER.warn("SableBreaker: dismantling sub-level {}", request.id());
        // The name and position are captured before the blocks are destroyed and the sub-level is
        // removed.
        String name = displayName(subLevel);
        String position = describePosition(subLevel);
        // Each cleanup step has its own try, so a failure in one does not stop the steps after it.
        try {
            ServerLevelPlot plot = subLevel.getPlot();
            if (plot != null) {
                plot.destroyAllBlocks();
            }
        } catch (Throwable failure) {
            SableBreakerMod.LOGGER.error("SableBreaker: dismantle failed for {}", request.id(), failure);
        }
        try {
            subLevel.markRemoved();
        } catch (Throwable failure) {
            SableBreakerMod.LOGGER.error("SableBreaker: failed to mark {} removed", request.id(), failure);
        }
        try {
            BreakerSavedData.get(request.level()).removeFaulted(request.id());
        } catch (Throwable failure) {
            SableBreakerMod.LOGGER.warn("SableBreaker: failed to persist dismantle of {}", request.id(), failure);
        }
        sendHide(request.level(), request.id(), false);
        announce(request.level(), "[SableBreaker] Structure " + name + " (" + shortId(request.id()) + ") dismantled at " + position);
        RECORDS.remove(request.id());
        refreshFaultedFlag();
        chunkCacheDirty = true;

        // As in release, physics resumes only once no faulted structure remains.
        if (!hasFaulted) {
            physicsRestorePending = false;
            persistPhysics(request.level(), false);
            schedulePhysicsResume(request.level(), BreakerConfig.PHYSICS_RESUME_DELAY_TICKS.get());
        }
    }

    /**
     * executeAt is a game tick of the stored level.
     */
    private record DismantleRequest(ServerLevel level, UUID id, long executeAt) {
    }

    /* ------------------------------------------------------------------ network sync */

    /** Sends the hidden/visible state of all known sub-levels to a player. */
    public static void syncHidden(ServerPlayer player) {
        // The first pass marks every non-faulted sub-level in the player's level as visible. The
        // second marks every faulted record as hidden, whatever its dimension. Each packet is sent
        // in its own try.
        ServerSubLevelContainer container = SubLevelContainer.getContainer(player.serverLevel());
        if (container != null) {
            for (ServerSubLevel subLevel : container.getAllSubLevels()) {
                if (!isFaulted(subLevel.getUniqueId())) {
                    try {
                        PacketDistributor.sendToPlayer(player,
                                new HideSubLevelPayload(subLevel.getUniqueId(), false));
                    } catch (Throwable failure) {
                        SableBreakerMod.LOGGER.warn("SableBreaker: failed to sync visible sub-level {}", subLevel.getUniqueId(), failure);
                    }
                }
            }
        }
        for (FaultRecord record : RECORDS.values()) {
            if (!record.faulted) {
                continue;
            }
            try {
                PacketDistributor.sendToPlayer(player, new HideSubLevelPayload(record.id, true));
            } catch (Throwable failure) {
                SableBreakerMod.LOGGER.warn("SableBreaker: failed to sync hidden sub-level {}", record.id, failure);
            }
        }
    }

    private static void sendHide(ServerLevel level, UUID id, boolean hidden) {
        try {
            // Reaches only the players in this level's dimension.
            PacketDistributor.sendToPlayersInDimension(level, new HideSubLevelPayload(id, hidden));
            SableBreakerMod.LOGGER.info("SableBreaker: sent hide={} for {}", hidden, id);
        } catch (Throwable failure) {
            SableBreakerMod.LOGGER.warn("SableBreaker: failed to send hide packet for {}", id, failure);
        }
    }

    private static void announce(ServerLevel level, String message) {
        // When announcements are disabled, nothing is sent to players; the log lines elsewhere are
        // unaffected.
        if (!BreakerConfig.ANNOUNCE_TO_PLAYERS.get()) {
            return;
        }
        // One component is built and sent to each player in this level only.
        MutableComponent component = Component.literal(message);
        for (ServerPlayer player : level.players()) {
            player.sendSystemMessage(component);
        }
    }

    /* ------------------------------------------------------------------ physics control */

    private static void applyPhysicsPause(MinecraftServer server) {
        // Each level is paused inside its own try, so a failure in one dimension is logged and the
        // rest are still paused.
        for (ServerLevel level : server.getAllLevels()) {
            try {
                SubLevelPhysicsSystem system = SubLevelPhysicsSystem.get(level);
                if (system != null) {
                    system.setPaused(true);
                }
            } catch (Throwable failure) {
                SableBreakerMod.LOGGER.warn("SableBreaker: failed to pause physics in {}", dimensionKey(level), failure);
            }
        }
    }

    private static void applyPhysicsResume(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            try {
                SubLevelPhysicsSystem system = SubLevelPhysicsSystem.get(level);
                if (system != null) {
                    system.setPaused(false);
                }
            } catch (Throwable failure) {
                SableBreakerMod.LOGGER.warn("SableBreaker: failed to resume physics in {}", dimensionKey(level), failure);
            }
        }
    }

    /**
     * Persist failures are logged and never thrown.
     */
    private static void persistPhysics(ServerLevel level, boolean frozen) {
        try {
            BreakerSavedData.get(level).setPhysicsFrozen(frozen);
        } catch (Throwable failure) {
            SableBreakerMod.LOGGER.warn("SableBreaker: failed to persist physics state", failure);
        }
    }

    /* ------------------------------------------------------------------ internals */

    private static void refreshFaultedFlag() {
        // Linear scan that stops at the first faulted record. When none remain, the chunk set is
        // emptied at once instead of waiting for the next tick.
        boolean any = false;
        for (FaultRecord record : RECORDS.values()) {
            if (record.faulted) {
                any = true;
                break;
            }
        }
        hasFaulted = any;
        if (!any) {
            faultedChunks = Collections.emptySet();
        }
    }

    private static String dimensionKey(ServerLevel level) {
        // The dimension's resource location as text, in namespace:path form.
        return level.dimension().location().toString();
    }

    private static String shortId(UUID id) {
        // The first 8 hex characters of the canonical UUID string, used in player messages.
        return id.toString().substring(0, 8);
    }

    public static List<FaultRecord> records() {
        // Returns a copied list, but the FaultRecord objects in it are the live, mutable ones.
        return new ArrayList<>(RECORDS.values());
    }

    public static boolean isPhysicsFrozen() {
        return physicsFrozen;
    }

    public static long faultedCount() {
        // Counts only faulted records; records still counting toward the threshold are excluded.
        long count = 0;
        for (FaultRecord record : RECORDS.values()) {
            if (record.faulted) {
                count++;
            }
        }
        return count;
    }
}
