/*
 * Bundles the per-payload pieces of a replayable inventory handler: a function mapping a payload
 * to a UUID, its stream codec, a first-arrival capture predicate, a fresh-execution function
 * producing an Outcome, and a Publisher. The Publisher receives the final result together with a
 * flag that is true when the result is a stored replay rather than a fresh execution.
 */
package net.dornerex.veiled.server.connection.network;

import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.network.payload.inventory.InventoryOperationResultPayload;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** Bundles the steps of a replayable inventory operation handler. */
public record InventoryReplayableHandler<P extends CustomPacketPayload>(
        Function<P, UUID> nonce,
        StreamCodec<RegistryFriendlyByteBuf, P> codec,
        BiPredicate<ServerPlayer, P> captureFirstArrival,
        BiFunction<ServerPlayer, P, InventoryOperationResultPayload.Outcome> executeFresh,
        InventoryReplayableHandler.Publisher<P> publish
) {
    /**
     * Receives the player, the original message, the result payload, and whether that result is
     * being replayed.
     */
    public interface Publisher<P> {
        void publish(ServerPlayer player, P message, InventoryOperationResultPayload outcome, boolean replay);
    }

    /** Sends the result to the player, whether or not it is a replay. */
    public static <P> void sendResult(ServerPlayer player, P message,
            InventoryOperationResultPayload outcome, boolean ignoredReplay) {
        // The message and the replay flag are ignored, so fresh and replayed results produce the
        // same frame.
        ServerPlayNetworking.send(player, outcome);
    }
}
