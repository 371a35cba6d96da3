/*
 * Receives a hide or unhide payload from the server and applies it to the client's server-hidden
 * set.
 */
package com.welnovia.sablebreaker.client;

import com.welnovia.sablebreaker.SableBreakerMod;
import com.welnovia.sablebreaker.network.HideSubLevelPayload;

/** Applies a server hide/unhide directive on the client. */
public final class ClientPacketHandler {

    private ClientPacketHandler() {
    }

    public static void handle(HideSubLevelPayload payload) {
        SableBreakerMod.LOGGER.info("SableBreaker: client received hide={} for {}", payload.hide(), payload.id());
        // Repeated directives are harmless, since setServerHidden acts only when the set actually
        // changes.
        ClientHiddenRegistry.setServerHidden(payload.id(), payload.hide());
    }
}
