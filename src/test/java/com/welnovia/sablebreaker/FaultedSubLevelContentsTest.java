package com.welnovia.sablebreaker;

import static com.welnovia.sablebreaker.HostProcess.after;
import static com.welnovia.sablebreaker.HostProcess.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A faulted sub-level's block entity and mob stand still and its mob is not drawn, until it is released. */
class FaultedSubLevelContentsTest {
    private static String output;

    @BeforeAll
    static void faultThenRelease() throws Exception {
        HostProcess host = new HostProcess(Map.of());
        // ship faults in the container tick of the third tick, before that tick's block entities and entities.
        host.send("spawn ship 0 64 10 4 3 6", "crash ship 3", "tick 3", "show", "tick 5", "show");
        String id = host.await("spawned ship (\\S+)");
        host.send("/sablebreaker release " + id, "tick 3", "show");
        output = host.finish();
    }

    private static String ship(int show, String side, String key) {
        return shown(after(output, "show", show), side, "ship", key);
    }

    @Test
    void blockEntityStandsStillWhileFaulted() {
        assertEquals("2", ship(1, "server", "block_entity_ticks"));
        assertEquals("2", ship(2, "server", "block_entity_ticks"));
        assertEquals("5", ship(3, "server", "block_entity_ticks"));
    }

    @Test
    void mobStandsStillWhileFaultedAndThePlayerKeepsTicking() {
        assertEquals("2", ship(2, "server", "mob_ticks"));
        assertEquals("5", ship(3, "server", "mob_ticks"));
        assertTrue(after(output, "show", 2).startsWith("player ticks=8 "), output);
    }

    @Test
    void mobIsNotDrawnWhileHidden() {
        assertEquals("false", ship(2, "client", "mob_drawn"));
        assertEquals("true", ship(3, "client", "mob_drawn"));
    }
}
