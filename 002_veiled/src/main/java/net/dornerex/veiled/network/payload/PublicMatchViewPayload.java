/*
 * Carries one PublicMatchView under the "public_match_view" type id. StreamCodec.composite maps
 * between the record and its single component using PlayerGameViewCodec.PUBLIC_CODEC. The
 * composite is then passed to MeasuredPayloadCodec.measure with
 * PerformanceCounter.NETWORK_PUBLIC_VIEW_BYTES.
 */
package net.dornerex.veiled.network.payload;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.debug.performance.PerformanceCounter;
import net.dornerex.veiled.network.MeasuredPayloadCodec;
import net.dornerex.veiled.network.PlayerGameViewCodec;
import net.dornerex.veiled.network.view.PublicMatchView;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record PublicMatchViewPayload(PublicMatchView view) implements CustomPacketPayload {
    public static final Type<PublicMatchViewPayload> TYPE = new Type<>(Veiled.id("public_match_view"));
    /**
     * The wrapped codec, not the inner composite, is the one exposed, so all traffic for this
     * payload passes through measure.
     */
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
