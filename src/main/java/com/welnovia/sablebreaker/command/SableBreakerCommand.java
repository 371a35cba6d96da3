/*
 * Registers the /sablebreaker admin command, which needs gamemaster permission. Its subcommands
 * list, inspect, inject test failures into, release or dismantle sub-levels through FaultRegistry
 * and report each result as chat lines. Id text is read first as a full UUID, then as a prefix of
 * sub-level ids in the caller's dimension. release also looks through tracked records. Handlers
 * return the number of lines listed, 1 on success and 0 on failure.
 */
package com.welnovia.sablebreaker.command;

import com.welnovia.sablebreaker.BreakerConfig;
import com.welnovia.sablebreaker.FaultRegistry;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class SableBreakerCommand {
    private SableBreakerCommand() {
    }

    /**
     * test takes an optional id; release and dismantle require one. StringArgumentType.string()
     * takes either a quoted string or an unquoted word, and an unquoted UUID with hyphens fits the
     * unquoted form.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("sablebreaker")
                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("list")
                        .executes(context -> listTracked(context.getSource()))
                        .then(Commands.literal("all").executes(context -> listAll(context.getSource()))))
                .then(Commands.literal("status").executes(context -> status(context.getSource())))
                .then(Commands.literal("resume").executes(context -> resume(context.getSource())))
                .then(Commands.literal("test")
                        .executes(context -> test(context.getSource(), null))
                        .then(Commands.argument("id", StringArgumentType.string())
                                .executes(context -> test(context.getSource(), StringArgumentType.getString(context, "id")))))
                .then(Commands.literal("release")
                        .then(Commands.argument("id", StringArgumentType.string())
                                .executes(context -> release(context.getSource(), StringArgumentType.getString(context, "id")))))
                .then(Commands.literal("dismantle")
                        .then(Commands.argument("id", StringArgumentType.string())
                                .executes(context -> dismantle(context.getSource(), StringArgumentType.getString(context, "id"))))));
    }

    /**
     * Reports every tracked record, including its failure count, faulted flag and last error, and
     * returns how many were listed.
     */
    private static int listTracked(CommandSourceStack source) {
        List<FaultRegistry.FaultRecord> records = FaultRegistry.records();
        if (records.isEmpty()) {
            source.sendSuccess(() -> Component.literal("SableBreaker: no tracked sub-levels"), false);
            return 0;
        }
        // UUID ordering compares signed 64-bit halves, so this order can differ from the
        // alphabetical order of the printed ids.
        records.sort(Comparator.comparing(record -> record.id));
        for (FaultRegistry.FaultRecord record : records) {
            String line = record.id + " | " + record.name + " | dim=" + record.dimension + " | center=" + record.position
                    + " | failures=" + record.failures + " | faulted=" + record.faulted + " | " + record.lastError;
            source.sendSuccess(() -> Component.literal(line), false);
        }
        return records.size();
    }

    /**
     * Lists every sub-level in the caller's dimension with its state. For a player the list is
     * sorted nearest first by distance from the eyes; from the console it keeps registry order and
     * shows no distance.
     */
    private static int listAll(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        List<ServerSubLevel> all = new ArrayList<>(FaultRegistry.all(level));
        if (all.isEmpty()) {
            source.sendSuccess(() -> Component.literal("SableBreaker: no sub-levels in this dimension"), false);
            return 0;
        }
        ServerPlayer player = source.getPlayer();
        // Vec3.ZERO is never read in practice: both the sort and the distance text run only when a
        // player exists.
        Vec3 eye = player != null ? player.getEyePosition() : Vec3.ZERO;
        if (player != null) {
            all.sort(Comparator.comparingDouble(subLevel -> FaultRegistry.distanceTo(subLevel, eye)));
        }
        for (int i = 0; i < all.size(); i++) {
            ServerSubLevel subLevel = all.get(i);
            UUID id = subLevel.getUniqueId();
            boolean faulted = FaultRegistry.isFaulted(id);
            // Locale.ROOT keeps a dot as the decimal separator on any server locale; 12.345 prints
            // as "dist=12.3".
            String distance = player == null ? "" : String.format(Locale.ROOT, " | dist=%.1f",
                    FaultRegistry.distanceTo(subLevel, eye));
            String line = (i + 1) + ". " + id
                    + " | " + FaultRegistry.displayName(subLevel)
                    + " | center=" + FaultRegistry.describePosition(subLevel)
                    + " | size=" + FaultRegistry.describeSize(subLevel)
                    + " | " + (faulted ? "FAULTED" : "ok") + distance;
            source.sendSuccess(() -> Component.literal(line), false);
        }
        return all.size();
    }

    /**
     * Always succeeds with 1, even when nothing is tracked.
     */
    private static int status(CommandSourceStack source) {
        long faulted = FaultRegistry.faultedCount();
        source.sendSuccess(() -> Component.literal("SableBreaker: tracked=" + FaultRegistry.records().size()
                        + " faulted=" + faulted
                        + " physics_frozen=" + FaultRegistry.isPhysicsFrozen()),
                false);
        return 1;
    }

    private static int resume(CommandSourceStack source) {
        // Passing true to sendSuccess also tells other operators; the delay shown is read from
        // config and not computed here.
        int released = FaultRegistry.resumeAll(source.getLevel());
        source.sendSuccess(() -> Component.literal("SableBreaker: released " + released
                        + " sub-levels; physics resumes in "
                        + BreakerConfig.PHYSICS_RESUME_DELAY_TICKS.get() + " ticks"),
                true);
        return 1;
    }

    /**
     * Without an id the target comes from FaultRegistry.findTarget using the caller's player; with
     * one it is resolved by full UUID or prefix.
     */
    private static int test(CommandSourceStack source, String idText) {
        ServerLevel level = source.getLevel();
        ServerSubLevel target;
        if (idText == null) {
            target = FaultRegistry.findTarget(level, source.getPlayer());
        } else {
            target = resolve(level, idText);
        }
        if (target == null) {
            source.sendFailure(Component.literal("SableBreaker: sub-level not found in this dimension: " + idText));
            return 0;
        }
        // An already faulted sub-level is refused, so injection only applies to one that is
        // running normally.
        if (FaultRegistry.isFaulted(target.getUniqueId())) {
            source.sendFailure(Component.literal("SableBreaker: already faulted: " + target.getUniqueId() + "; release it first"));
            return 0;
        }
        // Injects the configured maximum failure count, raised to at least 1: a setting of 0 gives
        // 1 and a setting of 5 gives 5.
        int failures = Math.max(1, BreakerConfig.MAX_FAILURES.get());
        if (!FaultRegistry.scheduleTestFailures(level, target.getUniqueId(), failures)) {
            source.sendFailure(Component.literal("SableBreaker: could not schedule test failures for " + target.getUniqueId()));
            return 0;
        }
        String line = "SableBreaker: injecting " + failures + " failures into " + target.getUniqueId()
                + " (" + FaultRegistry.displayName(target)
                + ", center " + FaultRegistry.describePosition(target)
                + ", size " + FaultRegistry.describeSize(target) + ")";
        source.sendSuccess(() -> Component.literal(line), true);
        return 1;
    }

    /**
     * Uses resolveId, not resolve, so a tracked record can be released by prefix even when its
     * sub-level is not loaded. A full UUID is passed on unchecked, and FaultRegistry.release
     * decides whether it is tracked.
     */
    private static int release(CommandSourceStack source, String idText) {
        ServerLevel level = source.getLevel();
        UUID id = resolveId(level, idText);
        if (id == null) {
            source.sendFailure(Component.literal("SableBreaker: not tracked or not found: " + idText));
            return 0;
        }
        if (FaultRegistry.release(level, id)) {
            source.sendSuccess(() -> Component.literal("SableBreaker: released " + id), true);
            return 1;
        }
        source.sendFailure(Component.literal("SableBreaker: not tracked: " + id));
        return 0;
    }

    /**
     * Needs the sub-level to be present in the caller's dimension, unlike release.
     */
    private static int dismantle(CommandSourceStack source, String idText) {
        ServerLevel level = source.getLevel();
        ServerSubLevel target = resolve(level, idText);
        if (target == null) {
            source.sendFailure(Component.literal("SableBreaker: sub-level not found: " + idText));
            return 0;
        }
        if (FaultRegistry.dismantleNow(level, target.getUniqueId())) {
            source.sendSuccess(() -> Component.literal("SableBreaker: dismantled " + target.getUniqueId()), true);
            return 1;
        }
        source.sendFailure(Component.literal("SableBreaker: dismantle failed: " + target.getUniqueId()));
        return 0;
    }

    /**
     * Text that parses as a UUID gets only an exact lookup and never falls back to prefix
     * matching.
     */
    private static ServerSubLevel resolve(ServerLevel level, String idText) {
        UUID full = parseUuid(idText);
        if (full != null) {
            return FaultRegistry.find(level, full);
        }
        return FaultRegistry.findByPrefix(level, idText);
    }

    /**
     * Tries, in order: a full UUID as given, then a sub-level id prefix in this dimension, then a
     * prefix of any tracked record's id. An ambiguous record prefix returns the first match in
     * records() order.
     */
    private static UUID resolveId(ServerLevel level, String idText) {
        UUID full = parseUuid(idText);
        if (full != null) {
            return full;
        }
        ServerSubLevel resolved = FaultRegistry.findByPrefix(level, idText);
        if (resolved != null) {
            return resolved.getUniqueId();
        }
        // UUID.toString is already lowercase, so lowering both sides makes user input like "ABC1"
        // match case-insensitively.
        String lowerPrefix = idText.toLowerCase(Locale.ROOT);
        for (FaultRegistry.FaultRecord record : FaultRegistry.records()) {
            if (record.id.toString().toLowerCase(Locale.ROOT).startsWith(lowerPrefix)) {
                return record.id;
            }
        }
        return null;
    }

    /**
     * Returns null instead of throwing on malformed text. UUID.fromString is lenient, so short
     * hyphenated text like "1-2-3-4-5" still parses and is then never treated as a prefix.
     */
    private static UUID parseUuid(String text) {
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
