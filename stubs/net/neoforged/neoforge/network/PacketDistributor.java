// Stand-in for NeoForge's PacketDistributor: encodes a payload with its registered codec, decodes it
// on the client of the one connected player and runs its handler there.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class PacketDistributor {
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PayloadRegistrar.Registration<?> registration = PayloadRegistrar.TO_CLIENT.get(payload.type());
        if (registration == null) {
            throw new IllegalStateException("Unregistered payload type " + payload.type().id());
        }
        // The player is ignored: this process's one client decodes the payload and handles it at
        // once, while NeoForge sends it over that player's connection.
        deliver(registration, payload);
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload) {
        // Each player means one more delivery, so with three players the same client handles the
        // payload three times.
        for (ServerPlayer player : level.players()) {
            sendToPlayer(player, payload);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void deliver(PayloadRegistrar.Registration<T> registration, CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        registration.codec().encode(buffer, (T) payload);
        T received = registration.codec().decode(buffer);
        registration.handler().handle(received, Minecraft.getInstance()::tell);
    }
}
