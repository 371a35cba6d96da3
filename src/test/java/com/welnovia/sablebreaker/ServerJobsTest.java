/*
 * Drives the host through console lines to check the server side of the breaker. It covers tick
 * failures counted toward a fault within a 200-tick window, and skipping a faulted sub-level's
 * ticks, chunk ticks and player interactions. It also covers syncing hides to the client and
 * keeping faults across restart. The list, test, release, resume and dismantle commands are
 * checked, together with pausing physics and resuming it after a delay. Each verdict is read from
 * the span after cuts out after a console echo, or the key value shown picks from a show line.
 */
package com.welnovia.sablebreaker;

import static com.welnovia.sablebreaker.HostProcess.BUOY;
import static com.welnovia.sablebreaker.HostProcess.SHIP;
import static com.welnovia.sablebreaker.HostProcess.after;
import static com.welnovia.sablebreaker.HostProcess.run;
import static com.welnovia.sablebreaker.HostProcess.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** The server jobs, each run from console lines through the host. */
class ServerJobsTest {
    @Test
    void subLevelFaultsOnItsThirdFailureAndStopsTicking() throws Exception {
        HostProcess host = new HostProcess(Map.of());
        host.send(SHIP, "tick 2", "crash ship 3", "tick 2", "/sablebreaker status", "tick 3", "show");
        String id = host.await("spawned ship (\\S+)");
        String output = host.finish();

        // Two failures are below the default limit of three, so ship is tracked but not yet
        // faulted.
        assertTrue(after(output, "/sablebreaker status", 1).contains("tracked=1 faulted=0"), output);
        String faultTicks = after(output, "tick 3", 1);
        // The notice gives the short eight-character id and the center, and the release hint
        // quotes the full id.
        assertTrue(faultTicks.contains("[SableBreaker] Structure ship (" + id.substring(0, 8) + ") faulted after 3 failures at "
                + "(0.0, 64.0, 10.0). Use /sablebreaker release " + id + " to restore\n"), output);
        // A fault also pauses physics, with its own notice.
        assertTrue(faultTicks.contains("[SableBreaker] Physics paused\n"), output);
        String show = after(output, "show", 1);
        // ticks=2 counts only the two clean ticks before the crashes were armed. Neither the
        // crashing ticks nor those after the fault add to it.
        assertEquals("2", shown(show, "server", "ship", "ticks"));
        assertEquals("true", shown(show, "client", "ship", "hidden"));
    }

    @Test
    void failuresFurtherApartThanTheWindowCountAgainFromOne() throws Exception {
        // Failures at game times 1 and 2; ship's third comes at 201, inside the 200-tick window, raft's
        // second at 202, outside it.
        String output = run(SHIP, "spawn raft 0 64 -10 2 2 2", "crash ship 2", "crash raft 1", "tick 2", "tick 198",
                "crash ship 1", "tick 1", "crash raft 1", "tick 1", "/sablebreaker list");

        String list = after(output, "/sablebreaker list", 1);
        // The list keeps the last failure's exception text after the faulted flag.
        assertTrue(list.contains("| ship | dim=minecraft:overworld | center=(0.0, 64.0, 10.0) | failures=3 | faulted=true | "
                + "java.lang.IllegalStateException: tick of ship crashed\n"), output);
        // Worked through: ship's 201 - 1 = 200 still counts as inside the window, while raft's 202
        // - 1 = 201 does not. So raft restarts at 1.
        assertTrue(list.contains("| raft | dim=minecraft:overworld | center=(0.0, 64.0, -10.0) | failures=1 | faulted=false"), output);
    }

    @Test
    void failingContainerAndPhysicsTicksAreLoggedOnceEvery200TicksAndPausePhysics() throws Exception {
        // crash container follows the move to the nether, so its failures land there, while the
        // physics crash was armed in the overworld.
        String output = run(SHIP, "crash physics 1", "dim the_nether", "crash container 300", "tick 300", "show");

        // split with limit -1 keeps trailing empty strings, so the piece count minus one counts
        // every occurrence, including one at the very end.
        assertEquals(1, output.split("SableBreaker: physics tick failed in minecraft:overworld", -1).length - 1, output);
        // 300 failing ticks log only twice: the first failure, and once more after 200 ticks have
        // passed.
        assertEquals(2, output.split("SableBreaker: sub-level container tick failed in minecraft:the_nether", -1).length - 1, output);
        String show = after(output, "show", 1);
        // The player ticks all 300 times, so the failures never stop the server loop.
        assertTrue(show.contains("player ticks=300 "), output);
        // After the failing physics and container ticks, physics reads paused in both dimensions.
        assertTrue(show.contains("physics minecraft:overworld=paused minecraft:the_nether=paused"), output);
    }

    @Test
    void faultedPlotChunkStopsTickingAndTicksAgainOnRelease() throws Exception {
        HostProcess host = new HostProcess(Map.of());
        host.send(SHIP, BUOY, "crash ship 3", "tick 3", "tick 5", "show");
        String id = host.await("spawned ship (\\S+)");
        host.send("/sablebreaker release " + id, "tick 5", "show");
        String output = host.finish();

        // The third tick faults ship; the cache built at the start of the next tick holds its chunk.
        assertEquals("3", shown(after(output, "show", 1), "server", "ship", "chunk_ticks"));
        // buoy never faults, so its chunk ticks through all 3 + 5 = 8 ticks.
        assertEquals("8", shown(after(output, "show", 1), "server", "buoy", "chunk_ticks"));
        // The five ticks after release lift ship's count from 3 to 8, so its chunk is ticked again
        // from the first tick after the release.
        assertEquals("8", shown(after(output, "show", 2), "server", "ship", "chunk_ticks"));
    }

    @Test
    void interactionWithAFaultedSubLevelIsCancelled() throws Exception {
        // Each kind of action is tried before the fault and after it, against ship, buoy or open
        // ground. The verdict depends only on whether the target belongs to the faulted sub-level.
        String output = run(SHIP, BUOY, "use 0 64 10", "interact ship", "crash ship 3", "tick 3",
                "use 0 64 10", "hit 1 64 12", "break 1600008 64 1600008", "interact ship", "use 20 64 30", "break 5 64 -5",
                "interact buoy");

        assertEquals("use 0 64 10: allowed\n", after(output, "use 0 64 10", 1));
        assertEquals("interact ship: allowed\n", after(output, "interact ship", 1));
        assertEquals("use 0 64 10: cancelled\n", after(output, "use 0 64 10", 2));
        // (1, 64, 12) lies inside ship's 4x3x6 box centered at (0, 64, 10), which spans x -2 to 2
        // and z 7 to 13.
        assertEquals("hit 1 64 12: cancelled\n", after(output, "hit 1 64 12", 1));
        assertEquals("break 1600008 64 1600008: cancelled\n", after(output, "break 1600008 64 1600008", 1));
        assertEquals("interact ship: cancelled\n", after(output, "interact ship", 2));
        // buoy never faulted, so actions aimed at it stay allowed.
        assertEquals("use 20 64 30: allowed\n", after(output, "use 20 64 30", 1));
        // (5, 64, -5) is outside both boxes, so nothing stops the break.
        assertEquals("break 5 64 -5: allowed\n", after(output, "break 5 64 -5", 1));
        assertEquals("interact buoy: allowed\n", after(output, "interact buoy", 1));
    }

    @Test
    void loginAndDimensionChangeSyncWhatTheClientHides() throws Exception {
        HostProcess host = new HostProcess(Map.of());
        host.send(SHIP, BUOY, "crash ship 3", "tick 3");
        String ship = host.await("spawned ship (\\S+)");
        String buoy = host.await("spawned buoy (\\S+)");
        host.send("dim the_nether", "spawn raft 0 64 -10 2 2 2", "tick", "dim overworld", "tick", "restart", "show", "tick", "show");
        String raft = host.await("spawned raft (\\S+)");
        String output = host.finish();

        // The first bare tick follows the move to the nether. The sync it carries names the
        // faulted ship but not the healthy buoy.
        String nether = after(output, "tick", 1);
        assertTrue(nether.contains("client received hide=true for " + ship), output);
        assertFalse(nether.contains(buoy), output);
        // Back in the overworld, the sync covers both overworld sub-levels, buoy with hide=false.
        // raft, spawned in the nether, is left out.
        String overworld = after(output, "tick", 2);
        assertTrue(overworld.contains("client received hide=true for " + ship), output);
        assertTrue(overworld.contains("client received hide=false for " + buoy), output);
        assertFalse(overworld.contains(raft), output);
        // Right after restart, the client has forgotten the hide. It is sent again by the
        // following tick.
        assertEquals("false", shown(after(output, "show", 1), "client", "ship", "hidden"));
        assertEquals("true", shown(after(output, "show", 2), "client", "ship", "hidden"));
        assertEquals("false", shown(after(output, "show", 2), "client", "buoy", "hidden"));
    }

    @Test
    void restartKeepsFaultsAndPausesPhysicsAgainOnTheFirstTick() throws Exception {
        String output = run(SHIP, "crash ship 3", "tick 3", "restart", "/sablebreaker status", "show", "tick 2", "show");

        // The saved data brings back the fault and the frozen flag across the restart.
        assertTrue(after(output, "/sablebreaker status", 1).contains("SableBreaker: tracked=1 faulted=1 physics_frozen=true"), output);
        // Physics is paused again only on the first tick, so the show before any tick still reads
        // running.
        assertTrue(after(output, "show", 1).contains("physics minecraft:overworld=running"), output);
        String show = after(output, "show", 2);
        assertTrue(show.contains("physics minecraft:overworld=paused minecraft:the_nether=paused"), output);
        // ship's tick count starts again from 0 after the restart and stays there, because the
        // restored fault skips its ticks.
        assertEquals("0", shown(show, "server", "ship", "ticks"));
        // The chunk cache is rebuilt on the first tick after the load.
        assertEquals("0", shown(show, "server", "ship", "chunk_ticks"));
    }

    @Test
    void listsTrackedAndAllSubLevels() throws Exception {
        HostProcess host = new HostProcess(Map.of());
        host.send("spawn far 0 64 40 2 2 2", "spawn near 0 64 10 2 2 2", "crash far 3", "tick 3",
                "/sablebreaker list", "/sablebreaker list all", "console sablebreaker list all", "/sablebreaker status");
        String far = host.await("spawned far (\\S+)");
        String near = host.await("spawned near (\\S+)");
        String output = host.finish();

        // The plain list shows only tracked sub-levels, so near, which never failed, is missing.
        assertEquals(far + " | far | dim=minecraft:overworld | center=(0.0, 64.0, 40.0) | failures=3 | faulted=true | "
                + "java.lang.IllegalStateException: tick of far crashed\n", after(output, "/sablebreaker list", 1));
        // From a player, the full list is ordered nearest first and carries each distance.
        assertEquals("1. " + near + " | near | center=(0.0, 64.0, 10.0) | size=2.0x2.0x2.0 | ok | dist=10.1\n"
                        + "2. " + far + " | far | center=(0.0, 64.0, 40.0) | size=2.0x2.0x2.0 | FAULTED | dist=40.0\n",
                after(output, "/sablebreaker list all", 1));
        // From the console, the dist column is dropped and far comes first, the order in which the
        // two were spawned.
        assertEquals("1. " + far + " | far | center=(0.0, 64.0, 40.0) | size=2.0x2.0x2.0 | FAULTED\n"
                        + "2. " + near + " | near | center=(0.0, 64.0, 10.0) | size=2.0x2.0x2.0 | ok\n",
                after(output, "console sablebreaker list all", 1));
        // tracked=1 because only far ever failed.
        assertEquals("SableBreaker: tracked=1 faulted=1 physics_frozen=true\n", after(output, "/sablebreaker status", 1));
    }

    @Test
    void testCommandSchedulesFailuresIntoTheTargetedSubLevel() throws Exception {
        HostProcess host = new HostProcess(Map.of());
        // With no id, the player's test command picks the sub-level being looked at. The look at
        // (20, 64, 30) aims at buoy's center.
        host.send(SHIP, BUOY, "look 20 64 30", "/sablebreaker test", "tick 3", "show");
        String ship = host.await("spawned ship (\\S+)");
        String buoy = host.await("spawned buoy (\\S+)");
        // A six-character prefix is enough to name buoy. Once buoy has faulted, it is refused
        // until released.
        host.send("/sablebreaker test " + buoy.substring(0, 6), "/sablebreaker test " + ship, "tick 3",
                "console sablebreaker test", "/sablebreaker test 0000");
        String output = host.finish();

        assertTrue(after(output, "/sablebreaker test", 1).contains("SableBreaker: injecting 3 failures into " + buoy
                + " (buoy, center (20.0, 64.0, 30.0), size 1.0x1.0x1.0)"), output);
        assertTrue(after(output, "tick 3", 1).contains("Structure buoy (" + buoy.substring(0, 8) + ") faulted after 3 failures"), output);
        assertTrue(after(output, "/sablebreaker test " + buoy.substring(0, 6), 1)
                .contains("SableBreaker: already faulted: " + buoy + "; release it first"), output);
        assertTrue(after(output, "/sablebreaker test " + ship, 1).contains("injecting 3 failures into " + ship), output);
        // Each test command schedules three failures, so three ticks fault the target at the
        // default limit.
        assertTrue(after(output, "tick 3", 2).contains("Structure ship (" + ship.substring(0, 8) + ") faulted"), output);
        // From the console, the first sub-level: ship, now faulted.
        assertTrue(after(output, "console sablebreaker test", 1).contains("already faulted: " + ship), output);
        // 0000 is expected to match no sub-level in this dimension, so the lookup reports not
        // found.
        assertTrue(after(output, "/sablebreaker test 0000", 1)
                .contains("SableBreaker: sub-level not found in this dimension: 0000"), output);
    }

    @Test
    void releaseAndResumeRestoreSubLevelsAndResumePhysicsAfterTheDelay() throws Exception {
        HostProcess host = new HostProcess(Map.of());
        host.send(SHIP, BUOY, "crash ship 3", "crash buoy 3", "tick 3");
        String ship = host.await("spawned ship (\\S+)");
        // From the nether, ship is found among the tracked records, by a prefix in upper case.
        host.send("dim the_nether", "/sablebreaker release " + ship.substring(0, 5).toUpperCase(), "dim overworld",
                "/sablebreaker release nothing", "tick 39",
                "show", "/sablebreaker resume", "tick 40", "show", "tick", "show");
        String output = host.finish();

        String release = after(output, "/sablebreaker release " + ship.substring(0, 5).toUpperCase(), 1);
        assertTrue(release.contains("[SableBreaker] Structure ship (" + ship.substring(0, 8) + ") released\n"
                + "SableBreaker: released " + ship), output);
        // A name that matches no tracked id or prefix is rejected.
        assertTrue(after(output, "/sablebreaker release nothing", 1).contains("SableBreaker: not tracked or not found: nothing"), output);
        // buoy is still faulted, so physics stays paused.
        String show = after(output, "show", 1);
        assertEquals("false", shown(show, "client", "ship", "hidden"));
        // All 39 ticks after the release count, so ship ticks again from the very next tick.
        assertEquals("39", shown(show, "server", "ship", "ticks"));
        assertTrue(show.contains("physics minecraft:overworld=paused"), output);

        // resume releases whatever is still faulted, here only buoy, hence 1 structure, and
        // schedules the physics restart 40 ticks out.
        assertTrue(after(output, "/sablebreaker resume", 1).contains("[SableBreaker] Physics will resume in 40 ticks\n"
                + "[SableBreaker] Released 1 structure(s)\nSableBreaker: released 1 sub-levels; physics resumes in 40 ticks\n"), output);
        // After tick 40, physics is still paused. The resume is announced by the next single tick,
        // the 41st.
        assertTrue(after(output, "show", 2).contains("physics minecraft:overworld=paused"), output);
        assertEquals("false", shown(after(output, "show", 2), "client", "buoy", "hidden"));
        assertTrue(after(output, "tick", 1).contains("[SableBreaker] Physics resumed"), output);
        assertTrue(after(output, "show", 3).contains("physics minecraft:overworld=running minecraft:the_nether=running"), output);
    }

    @Test
    void aNewFaultCancelsTheScheduledPhysicsResume() throws Exception {
        // buoy faults 13 ticks after the resume, before the 40-tick delay ends. The 53 ticks in
        // all carry well past 40, so a schedule left running would have fired.
        String output = run(SHIP, BUOY, "crash ship 3", "tick 3", "/sablebreaker resume", "tick 10", "crash buoy 3", "tick 3",
                "tick 40", "show");

        assertFalse(output.contains("[SableBreaker] Physics resumed"), output);
        assertTrue(after(output, "show", 1).contains("physics minecraft:overworld=paused"), output);
    }

    @Test
    void dismantleDestroysTheSubLevelAndClearsItsSavedFault() throws Exception {
        HostProcess host = new HostProcess(Map.of());
        host.send(SHIP, BUOY, "crash ship 3", "tick 3");
        String ship = host.await("spawned ship (\\S+)");
        host.send("/sablebreaker dismantle " + ship.substring(0, 6), "show", "tick", "/sablebreaker dismantle " + ship.substring(0, 6),
                "show", "restart", "/sablebreaker status", "tick 41", "show");
        String output = host.finish();

        String dismantle = after(output, "/sablebreaker dismantle " + ship.substring(0, 6), 1);
        assertTrue(dismantle.contains("[SableBreaker] Structure ship (" + ship.substring(0, 8) + ") dismantled at (0.0, 64.0, 10.0)\n"), output);
        assertTrue(dismantle.contains("SableBreaker: dismantled " + ship), output);
        assertTrue(after(output, "/sablebreaker dismantle " + ship.substring(0, 6), 2)
                .contains("SableBreaker: sub-level not found: " + ship.substring(0, 6)), output);
        // Right after dismantle, the sub-level still prints, marked removed and with no block
        // entity.
        assertEquals("true", shown(after(output, "show", 1), "server", "ship", "removed"));
        assertEquals("none", shown(after(output, "show", 1), "server", "ship", "block_entity"));
        // One tick later it is gone entirely, and a second dismantle cannot find it.
        assertFalse(after(output, "show", 2).contains("sub-level ship"), output);
        // The dismantled fault is cleared from saved data, so the reload finds nothing tracked and
        // nothing frozen.
        assertTrue(after(output, "/sablebreaker status", 1).contains("tracked=0 faulted=0 physics_frozen=false"), output);
        // 41 ticks after the restart, overworld physics is running.
        assertTrue(after(output, "show", 3).contains("physics minecraft:overworld=running"), output);
    }
}
