/*
 * Wraps a PrivatePlayerView encoded by PlayerGameViewCodec.PRIVATE_CODEC and registers it under
 * its own payload id. MeasuredPayloadCodec.measure wraps the composite with the
 * NETWORK_PRIVATE_VIEW_BYTES counter, which keeps this traffic on a counter separate from the
 * public view and clock payloads.
 */
package net.dornerex.veiled.network.payload.match;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.debug.performance.PerformanceCounter;
import net.dornerex.veiled.network.codec.common.MeasuredPayloadCodec;
import net.dornerex.veiled.network.codec.gameplay.PlayerGameViewCodec;
import net.dornerex.veiled.network.view.gameplay.participant.PrivatePlayerView;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record PrivatePlayerViewPayload(
        PrivatePlayerView view
) implements CustomPacketPayload {
    public static final Type<PrivatePlayerViewPayload> TYPE =
            new Type<>(Veiled.id("private_player_view_v2"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PrivatePlayerViewPayload> CODEC =
            MeasuredPayloadCodec.measure(
                    PerformanceCounter.NETWORK_PRIVATE_VIEW_BYTES,
                    StreamCodec.composite(
                            PlayerGameViewCodec.PRIVATE_CODEC,
                            PrivatePlayerViewPayload::view,
                            PrivatePlayerViewPayload::new
                    )
            );

    @Override
    public Type<PrivatePlayerViewPayload> type() {
        return TYPE;
    }
}
