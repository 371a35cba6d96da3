/*
 * Starts the host with no config and checks that all eleven mixins applied. It also checks that
 * status on a fresh world reports nothing tracked, faulted or frozen.
 */
package com.welnovia.sablebreaker;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HostStartTest {
    @Test
    void startsWithEveryMixinAppliedAndAnswersStatus() throws Exception {
        String output = HostProcess.run("/sablebreaker status");

        assertTrue(output.contains("Mixins applied (11)"), output);
        assertTrue(HostProcess.after(output, "/sablebreaker status", 1)
                .contains("SableBreaker: tracked=0 faulted=0 physics_frozen=false\n"), output);
    }
}
