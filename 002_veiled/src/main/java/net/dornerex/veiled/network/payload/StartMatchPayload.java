/*
 * Carries a request with no data under the "start_match" type id. StreamCodec.unit writes nothing
 * and decodes every packet to the one shared instance, so only the type id tells the receiver what
 * was asked.
 */
package net.dornerex.veiled.network.payload;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record StartMatchPayload() implements CustomPacketPayload {
    public static final Type<StartMatchPayload> TYPE = new Type<>(Veiled.id("start_match"));
    public static final StreamCodec<RegistryFriendlyByteBuf, StartMatchPayload> CODEC = StreamCodec.unit(new StartMatchPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
