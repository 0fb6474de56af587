/*
 * Carries no data, so only its channel id, which includes the protocol tag, tells it apart from
 * other payloads.
 */
package net.dornerex.veiled.network.compatibility;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Empty marker whose channel id identifies the release protocol version. */
public record ReleaseProtocolPayload() implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ReleaseProtocolPayload> TYPE =
            new CustomPacketPayload.Type<>(Veiled.id("release_contract_v12"));
    /**
     * A unit codec writes no bytes and decodes to this single shared empty instance.
     */
    public static final StreamCodec<FriendlyByteBuf, ReleaseProtocolPayload> CODEC =
            StreamCodec.unit(new ReleaseProtocolPayload());

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
