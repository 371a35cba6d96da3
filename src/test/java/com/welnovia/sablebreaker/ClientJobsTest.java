/*
 * Covers the client half of the breaker. It checks that server faults and releases hide and show
 * sub-levels, that repeated render failures hide one on this client with a chat notice, and that
 * marker cubes stand in for hidden ones. It also covers forgetting hides on logout, the
 * render-breaker switch, and which sub-level a render failure is charged to. Most tests drive the
 * host process and parse what show prints. The last two call ClientHiddenRegistry and
 * FaultRegistry directly.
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

import com.welnovia.sablebreaker.client.ClientHiddenRegistry;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;

/** The client jobs, each run from console lines through the host. */
class ClientJobsTest {
    @Test
    void serverHideAndShowReachTheClientAndItsVisuals() throws Exception {
        HostProcess host = new HostProcess(Map.of());
        host.send(SHIP, "crash ship 3", "tick 3", "show");
        // await blocks until the spawn message appears, so the full id is known before the release
        // command is written.
        String id = host.await("spawned ship (\\S+)");
        host.send("/sablebreaker release " + id, "tick", "show");
        String output = host.finish();

        // after cuts the output from the first show echo to the next echo, and shown takes one
        // key's value from ship's client line in that span.
        assertEquals("true", shown(after(output, "show", 1), "client", "ship", "hidden"));
        assertEquals("[]", shown(after(output, "show", 1), "client", "ship", "visuals"));
        assertEquals("false", shown(after(output, "show", 2), "client", "ship", "hidden"));
        // After the release, both visuals are back, compared with none while ship was hidden.
        assertEquals("[block_entity, mob]", shown(after(output, "show", 2), "client", "ship", "visuals"));
    }

    @Test
    void aSubLevelWhoseDrawingFailsIsHiddenOnThisClientAlone() throws Exception {
        HostProcess host = new HostProcess(Map.of());
        host.send(SHIP, BUOY, "spawn raft 0 64 -10 2 2 2", "tick", "crash render ship", "crash render buoy", "tick", "tick", "show",
                "/sablebreaker status");
        String ship = host.await("spawned ship (\\S+)");
        String output = host.finish();

        // The second bare tick is the first frame after both render crashes are armed, so the chat
        // notices must appear in its output.
        String failed = after(output, "tick", 2);
        // The notice names ship by the first eight characters of its id.
        assertTrue(failed.contains("[client chat] [SableBreaker] Structure ship (" + ship.substring(0, 8)
                + ") render failure; rendering hidden\n"), output);
        assertTrue(failed.contains("[client chat] [SableBreaker] Structure buoy ("), output);
        // Only raft, which never failed, is left in every pass of the frame.
        assertTrue(output.contains("last frame: sections=[raft] after_sections=[raft] block_entities=[raft] entities=[raft] "), output);
        assertEquals("true", shown(after(output, "show", 1), "client", "buoy", "hidden"));
        // Hiding after render failures stays on the client: the server records no fault.
        assertTrue(after(output, "/sablebreaker status", 1).contains("faulted=0"), output);
    }

    @Test
    void visualsAreNotAddedBackForAHiddenSubLevel() throws Exception {
        String output = run(SHIP, "crash ship 3", "tick 3", "dim the_nether", "dim overworld", "tick", "show");

        // After the round trip through the nether, ship is still hidden and only the mob visual is
        // present. This differs from the [block_entity, mob] seen after a release in the first
        // test.
        assertEquals("[mob]", shown(after(output, "show", 1), "client", "ship", "visuals"));
    }

    @Test
    void aMarkerCubeStandsInEachHiddenSubLevel() throws Exception {
        String output = run(SHIP, BUOY, "tick", "show", "crash ship 3", "crash buoy 3", "tick 3", "show");

        // With nothing hidden, no marker geometry is built.
        assertTrue(after(output, "show", 1).contains("markers=[] vertices=0 batches=0"), output);
        // The cube sizes 3.0 and 1.0 match the smallest side of ship's 4x3x6 box and buoy's 1x1x1
        // box, placed at their spawn centers. The 48 vertices split as 24 per cube, both in one
        // batch.
        assertTrue(after(output, "show", 2).contains(
                "markers=[cube 3.0 at (0.0, 64.0, 10.0), cube 1.0 at (20.0, 64.0, 30.0)] vertices=48 batches=1"), output);
    }

    @Test
    void loggingOutForgetsWhatTheClientHid() throws Exception {
        String output = run(SHIP, "tick", "crash render ship", "tick", "restart", "show", "tick", "show");

        // Right after restart, the hide that came from ship's render failure is gone.
        assertEquals("false", shown(after(output, "show", 1), "client", "ship", "hidden"));
        // On the next frame, ship is drawn in every pass again.
        assertEquals("[sections, after_sections, block_entities]", shown(after(output, "show", 2), "client", "ship", "drawn"));
    }

    @Test
    void withTheRenderBreakerOffNothingIsFilteredAndAFailureOutsideTheFilterIsCharged() throws Exception {
        // Only the client breaker is turned off here, so ship still faults on the server and is
        // hidden through the sync.
        String output = run(Map.of("sablebreaker-client.toml", "[render_breaker]\nenabled = false\n"),
                SHIP, "crash ship 3", "tick 3", "show", "crash render ship", "tick");

        // The render data still skips a hidden sub-level; the dispatcher's own passes are not filtered.
        assertEquals("[after_sections, block_entities]", shown(after(output, "show", 1), "client", "ship", "drawn"));
        // With no filter recording which sub-level a pass is drawing, the failure cannot be
        // charged to ship, and the frame is skipped as a whole.
        assertTrue(after(output, "tick", 1).contains(
                "[client chat] [SableBreaker] Render failure (unknown sub-level); frame skipped\n"), output);
    }

    @Test
    void aRenderFailureOutsideAPassIsChargedToNoSubLevel() {
        new Minecraft();
        // One client sub-level in the overworld with a 4x3x6 box, enough to pass through filter.
        ClientSubLevel ship = new ClientSubLevel(new ClientLevel(new ResourceKey<>(ResourceLocation.withDefaultNamespace("overworld"))),
                UUID.randomUUID(), "ship", new BoundingBox3d(0, 0, 0, 4, 3, 6), new ChunkPos(0, 0));

        // A pass that ran to its end, then a failure after it.
        ClientHiddenRegistry.filter(List.of(ship)).forEach(drawn -> { });
        ClientHiddenRegistry.fail(new IllegalStateException("after the pass"));
        // A filter iterated to its end leaves no current sub-level, so the failure is not charged
        // to ship.
        assertFalse(ClientHiddenRegistry.isHidden(ship));
        // A pass cut short at ship, then a failure in the next pass before its first sub-level.
        ClientHiddenRegistry.filter(List.of(ship)).iterator().next();
        // Calling filter again without iterating is expected to clear the sub-level left current
        // by the pass that was cut short.
        ClientHiddenRegistry.filter(List.of(ship));
        ClientHiddenRegistry.fail(new IllegalStateException("before the pass"));
        assertFalse(ClientHiddenRegistry.isHidden(ship));
    }

    @Test
    void onlyFatalErrorsEscapeTheBreakers() {
        for (Throwable error : new Throwable[] {new OutOfMemoryError(), new ThreadDeath()}) {
            // Both registries must agree that these errors are fatal, so they escape the breakers
            // rather than being counted.
            assertTrue(ClientHiddenRegistry.isFatal(error) && FaultRegistry.isFatal(error), error.toString());
        }
        // StackOverflowError, like OutOfMemoryError, is a VirtualMachineError, yet it must come
        // out non-fatal. A check on VirtualMachineError as a whole would fail here.
        for (Throwable error : new Throwable[] {new StackOverflowError(), new IllegalStateException(), new AssertionError()}) {
            assertFalse(ClientHiddenRegistry.isFatal(error) || FaultRegistry.isFatal(error), error.toString());
        }
    }
}
