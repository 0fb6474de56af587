/*
 * Carries a map id string and a clearOverrides flag under the "select_match_map" type id. The
 * composite codec writes the id as length-prefixed UTF-8 and the flag as a boolean, and reads them
 * back in the same order.
 */
package net.dornerex.veiled.network.payload;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SelectMatchMapPayload(String mapId, boolean clearOverrides) implements CustomPacketPayload {
    public static final Type<SelectMatchMapPayload> TYPE = new Type<>(Veiled.id("select_match_map"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SelectMatchMapPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8,
            SelectMatchMapPayload::mapId,
            ByteBufCodecs.BOOL,
            SelectMatchMapPayload::clearOverrides,
            SelectMatchMapPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
