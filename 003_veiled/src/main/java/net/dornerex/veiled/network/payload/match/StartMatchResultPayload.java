/*
 * Sends the reply to a start-match request by wrapping a SetupApplyResultPayload under its own
 * type id.
 */
package net.dornerex.veiled.network.payload.match;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.network.payload.setup.snapshot.SetupApplyResultPayload;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record StartMatchResultPayload(SetupApplyResultPayload result)
        implements CustomPacketPayload {

    public static final Type<StartMatchResultPayload> TYPE =
            new Type<>(Veiled.id("start_match_result"));

    /**
     * Delegates both directions to the wrapped payload's codec and adds no bytes of its own, so
     * the wire content is exactly that codec's encoding.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StartMatchResultPayload> CODEC =
            StreamCodec.of(
                    (b, p) -> SetupApplyResultPayload.CODEC.encode(b, p.result()),
                    b -> new StartMatchResultPayload(
                            SetupApplyResultPayload.CODEC.decode(b)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
