/*
 * Wraps a PublicMatchView encoded by PlayerGameViewCodec.PUBLIC_CODEC and measured under
 * NETWORK_PUBLIC_VIEW_BYTES. ObserverMatchViewPayload shares the same inner codec, so for a given
 * view the two differ only in payload id and measurement.
 */
package net.dornerex.veiled.network.payload.match;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.debug.performance.PerformanceCounter;
import net.dornerex.veiled.network.codec.common.MeasuredPayloadCodec;
import net.dornerex.veiled.network.codec.gameplay.PlayerGameViewCodec;
import net.dornerex.veiled.network.view.gameplay.publicview.PublicMatchView;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record PublicMatchViewPayload(
        PublicMatchView view
) implements CustomPacketPayload {
    public static final Type<PublicMatchViewPayload> TYPE =
            new Type<>(Veiled.id("public_match_view_v2"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PublicMatchViewPayload> CODEC =
            MeasuredPayloadCodec.measure(
                    PerformanceCounter.NETWORK_PUBLIC_VIEW_BYTES,
                    StreamCodec.composite(
                            PlayerGameViewCodec.PUBLIC_CODEC,
                            PublicMatchViewPayload::view,
                            PublicMatchViewPayload::new
                    )
            );

    @Override
    public Type<PublicMatchViewPayload> type() {
        return TYPE;
    }
}
