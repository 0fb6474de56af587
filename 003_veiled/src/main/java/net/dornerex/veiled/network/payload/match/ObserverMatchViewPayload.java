/*
 * Wraps a PublicMatchView with the same PlayerGameViewCodec.PUBLIC_CODEC that
 * PublicMatchViewPayload uses. It has its own payload id and lacks the MeasuredPayloadCodec
 * wrapper.
 */
package net.dornerex.veiled.network.payload.match;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.network.codec.gameplay.PlayerGameViewCodec;
import net.dornerex.veiled.network.view.gameplay.publicview.PublicMatchView;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ObserverMatchViewPayload(
        PublicMatchView view
) implements CustomPacketPayload {
    public static final Type<ObserverMatchViewPayload> TYPE =
            new Type<>(Veiled.id("observer_match_view_v2"));

    /**
     * The composite hands the whole view to PUBLIC_CODEC and rebuilds the record from the decoded
     * view.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ObserverMatchViewPayload> CODEC =
            StreamCodec.composite(
                    PlayerGameViewCodec.PUBLIC_CODEC,
                    ObserverMatchViewPayload::view,
                    ObserverMatchViewPayload::new
            );

    @Override
    public Type<ObserverMatchViewPayload> type() {
        return TYPE;
    }
}
