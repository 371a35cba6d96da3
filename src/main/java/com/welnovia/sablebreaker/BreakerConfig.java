/*
 * Defines the common (server-side) breaker settings as one NeoForge config spec, built once when
 * the class loads. SableBreakerMod registers the spec as the COMMON config, and the public value
 * handles are read elsewhere at run time.
 */
package com.welnovia.sablebreaker;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Common configuration for the breaker.
 */
public final class BreakerConfig {

    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.BooleanValue ENABLED;
    public static final ModConfigSpec.IntValue MAX_FAILURES;
    public static final ModConfigSpec.IntValue WINDOW_TICKS;
    public static final ModConfigSpec.BooleanValue AUTO_DISMANTLE;
    public static final ModConfigSpec.IntValue DISMANTLE_DELAY_TICKS;
    public static final ModConfigSpec.IntValue PHYSICS_RESUME_DELAY_TICKS;
    public static final ModConfigSpec.BooleanValue FREEZE_PHYSICS;
    public static final ModConfigSpec.BooleanValue LOG_STACK_TRACES;
    public static final ModConfigSpec.BooleanValue ANNOUNCE_TO_PLAYERS;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        // Every key below sits inside the "breaker" section, e.g. "breaker.max_failures".
        b.push("breaker");

        ENABLED = b.define("enabled", true);
        // Ranges are enforced by the spec, so max_failures stays between 1 and 1000 and is 3 by
        // default.
        MAX_FAILURES = b.defineInRange("max_failures", 3, 1, 1000);
        WINDOW_TICKS = b.defineInRange("window_ticks", 200, 1, 72000);
        AUTO_DISMANTLE = b.define("auto_dismantle", false);
        DISMANTLE_DELAY_TICKS = b.defineInRange("dismantle_delay_ticks", 100, 0, 72000);
        PHYSICS_RESUME_DELAY_TICKS = b.defineInRange("physics_resume_delay_ticks", 40, 0, 1200);
        FREEZE_PHYSICS = b.define("freeze_physics_on_fault", true);
        LOG_STACK_TRACES = b.define("log_stack_traces", true);
        ANNOUNCE_TO_PLAYERS = b.define("announce_to_players", true);

        // The pop closes the "breaker" section opened by the push above, before the spec is built.
        b.pop();
        // SPEC is built only after all values are defined, so it contains each of them.
        SPEC = b.build();
    }

    private BreakerConfig() {
    }
}
