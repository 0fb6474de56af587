/*
 * Carries one PrivatePlayerView under the "private_player_view" type id. StreamCodec.composite
 * maps between the record and its single component using PlayerGameViewCodec.PRIVATE_CODEC. The
 * composite is then passed to MeasuredPayloadCodec.measure together with
 * PerformanceCounter.NETWORK_PRIVATE_VIEW_BYTES.
 */
package net.dornerex.veiled.network.payload;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.debug.performance.PerformanceCounter;
import net.dornerex.veiled.network.MeasuredPayloadCodec;
import net.dornerex.veiled.network.PlayerGameViewCodec;
import net.dornerex.veiled.network.view.PrivatePlayerView;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record PrivatePlayerViewPayload(PrivatePlayerView view) implements CustomPacketPayload {
    public static final Type<PrivatePlayerViewPayload> TYPE = new Type<>(Veiled.id("private_player_view"));
    /**
     * CODEC exposes the codec returned by measure rather than the bare composite, so every encode
     * and decode of this payload goes through that wrapper.
     */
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
