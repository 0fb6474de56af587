/*
 * Carries a map id and a clearOverrides flag, encoded by a composite codec as a UTF-8 string
 * followed by a boolean. Unlike the hosted selection payload it has no constructor checks, so an
 * empty or unknown map id is accepted at this level.
 */
package net.dornerex.veiled.network.payload.setup.map;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SelectMatchMapPayload(String mapId, boolean clearOverrides)
        implements CustomPacketPayload {
    public static final Type<SelectMatchMapPayload> TYPE =
            new Type<>(Veiled.id("select_match_map"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SelectMatchMapPayload> CODEC =
            StreamCodec.composite(ByteBufCodecs.STRING_UTF8, SelectMatchMapPayload::mapId,
                    ByteBufCodecs.BOOL, SelectMatchMapPayload::clearOverrides,
                    SelectMatchMapPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
