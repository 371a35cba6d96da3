/*
 * Registers the hide payload as server-to-client traffic, tying its type to its codec and to a
 * handler that moves the work onto the main thread before passing the payload to the client-side
 * handler.
 */
package com.welnovia.sablebreaker.network;

import com.welnovia.sablebreaker.client.ClientPacketHandler;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class SableBreakerNetwork {

    private SableBreakerNetwork() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // All payloads from this registrar share the protocol version string "1".
        PayloadRegistrar registrar = event.registrar("1");

        registrar.playToClient(
                HideSubLevelPayload.TYPE,
                HideSubLevelPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // The client handler is reached only behind this check, so a dedicated server
                    // never calls it.
                    if (FMLEnvironment.dist == Dist.CLIENT) {
                        ClientPacketHandler.handle(payload);
                    }
                })
        );
    }
}
