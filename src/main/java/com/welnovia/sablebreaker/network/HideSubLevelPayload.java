/*
 * Carries a sub-level id and a hide flag from server to client as a custom payload. The record
 * holds the two values, STREAM_CODEC turns them into bytes and back, and TYPE is the key both
 * sides use to match the payload to its codec and handler.
 */
package com.welnovia.sablebreaker.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record HideSubLevelPayload(UUID id, boolean hide) implements CustomPacketPayload {

    /**
     * Payload key under the "sablebreaker" namespace; it must match on server and client for the
     * packet to be recognised.
     */
    public static final Type<HideSubLevelPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sablebreaker", "hide_sub_level")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, HideSubLevelPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) -> {
                        // The reader below takes the UUID then the boolean, so these writes must
                        // keep the same order.
                        buf.writeUUID(payload.id());
                        buf.writeBoolean(payload.hide());
                    },
                    (buf) -> new HideSubLevelPayload(
                            buf.readUUID(),
                            buf.readBoolean()
                    )
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
