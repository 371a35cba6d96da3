/*
 * Writes config files into the host's fresh working directory and checks what each key changes.
 * Common keys cover the failure limit, physics freezing, automatic dismantling and its delay, the
 * master switch, and an out-of-range limit. Client keys cover the render failure limit and the
 * marker.
 */
package com.welnovia.sablebreaker;

import static com.welnovia.sablebreaker.HostProcess.SHIP;
import static com.welnovia.sablebreaker.HostProcess.after;
import static com.welnovia.sablebreaker.HostProcess.run;
import static com.welnovia.sablebreaker.HostProcess.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** The keys of config/sablebreaker-common.toml and config/sablebreaker-client.toml, read at start. */
class ConfigFilesTest {
    /**
     * Wraps the keys under the [breaker] table. Each key string passed in must end with a newline,
     * as every caller's does.
     */
    private static Map<String, String> common(String keys) {
        return Map.of("sablebreaker-common.toml", "[breaker]\n" + keys);
    }

    @Test
    void fewerFailuresNoFreezeAndAutoDismantle() throws Exception {
        String output = run(common("max_failures = 2\nfreeze_physics_on_fault = false\nauto_dismantle = true\n"
                + "dismantle_delay_ticks = 5\n"), SHIP, "crash ship 2", "tick 2", "show", "tick 5", "tick");

        // ship faults at game time 2 and is dismantled when the game time reads 7.
        assertTrue(after(output, "tick 2", 1).contains("faulted after 2 failures"), output);
        // With freeze_physics_on_fault off, the fault leaves overworld physics running.
        assertTrue(after(output, "show", 1).contains("physics minecraft:overworld=running"), output);
        // The delay of 5 has passed by the end of tick 5, yet the dismantle appears only in the
        // output of the next tick.
        assertFalse(after(output, "tick 5", 1).contains("dismantled"), output);
        assertTrue(after(output, "tick", 1).contains("[SableBreaker] Structure ship ("), output);
        assertTrue(after(output, "tick", 1).contains(") dismantled at (0.0, 64.0, 10.0)"), output);
    }

    @Test
    void aStructureReleasedBeforeItsAutoDismantleIsKept() throws Exception {
        HostProcess host = new HostProcess(common("auto_dismantle = true\ndismantle_delay_ticks = 5\n"));
        host.send(SHIP, "crash ship 3", "tick 3");
        // Releasing cancels the pending dismantle: six more ticks pass the 5-tick delay, and ship
        // is kept.
        host.send("/sablebreaker release " + host.await("spawned ship (\\S+)"), "tick 6", "show");
        String output = host.finish();

        assertFalse(after(output, "tick 6", 1).contains("dismantled"), output);
        assertEquals("false", shown(after(output, "show", 1), "server", "ship", "removed"));
    }

    @Test
    void disabledBreakerRecordsNoFailure() throws Exception {
        // With the breaker off, the three crashes are not recorded, so nothing is tracked.
        String output = run(common("enabled = false\n"), SHIP, "crash ship 3", "tick 3", "/sablebreaker list");

        assertEquals("SableBreaker: no tracked sub-levels\n", after(output, "/sablebreaker list", 1));
    }

    @Test
    void maxFailuresBelowItsRangeActsAsOne() throws Exception {
        // A limit of 0 is below its range, and the first failure faults ship, as a limit of 1
        // would.
        String output = run(common("max_failures = 0\n"), SHIP, "crash ship 1", "tick");

        assertTrue(after(output, "tick", 1).contains("faulted after 1 failures"), output);
    }

    @Test
    void renderFailureLimitAndNoMarker() throws Exception {
        String output = run(Map.of("sablebreaker-client.toml", "[render_breaker]\nmax_failures = 3\nshow_marker = false\n"),
                SHIP, "tick", "crash render ship", "tick", "show");

        // One frame draws ship in three passes: through its render data, then twice in the dispatcher.
        String frame = after(output, "tick", 2);
        // The first two passes count 1/3 and 2/3 toward the limit, and ship is hidden within the
        // same frame.
        assertTrue(frame.contains("client render failure 1/3 for ") && frame.contains("client render failure 2/3 for "), output);
        assertTrue(frame.contains(") render failure; rendering hidden"), output);
        assertEquals("true", shown(after(output, "show", 1), "client", "ship", "hidden"));
        // show_marker off leaves a hidden sub-level with no marker geometry.
        assertTrue(after(output, "show", 1).contains("markers=[] vertices=0 batches=0"), output);
    }
}
