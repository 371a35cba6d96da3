/*
 * Defines the client-only render-breaker settings as a NeoForge config spec, which SableBreakerMod
 * registers only on a physical client.
 */
package com.welnovia.sablebreaker;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Client-only rendering-breaker settings. */
public final class SableBreakerClientConfig {

    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.BooleanValue RENDER_BREAKER_ENABLED;
    public static final ModConfigSpec.IntValue RENDER_MAX_FAILURES;
    public static final ModConfigSpec.BooleanValue RENDER_ANNOUNCE;
    public static final ModConfigSpec.BooleanValue SHOW_MARKER;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        // All keys sit in the "render_breaker" section.
        b.push("render_breaker");
        RENDER_BREAKER_ENABLED = b.define("enabled", true);
        // ClientHiddenRegistry hides a sub-level once its failure count reaches this limit, so the
        // default of 1 hides it on the first render failure.
        RENDER_MAX_FAILURES = b.defineInRange("max_failures", 1, 1, 100);
        RENDER_ANNOUNCE = b.define("announce", true);
        SHOW_MARKER = b.define("show_marker", true);
        b.pop();
        SPEC = b.build();
    }

    private SableBreakerClientConfig() {
    }
}
