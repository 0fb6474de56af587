/*
 * Carries a request with no data, under the "request_match_setup" type id. StreamCodec.unit writes
 * no bytes and decodes every packet to the one shared instance, so the type id alone tells the
 * receiver what was asked.
 */
package net.dornerex.veiled.network.payload;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RequestMatchSetupPayload() implements CustomPacketPayload {
    public static final Type<RequestMatchSetupPayload> TYPE = new Type<>(Veiled.id("request_match_setup"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestMatchSetupPayload> CODEC = StreamCodec.unit(new RequestMatchSetupPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
