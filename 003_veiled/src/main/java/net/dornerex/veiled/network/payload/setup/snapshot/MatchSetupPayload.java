/*
 * Pairs a match-setup view with a boolean open flag and sends both as one payload. Encoding and
 * decoding of the view are left to MatchSetupViewCodec. The flag follows it as a single boolean,
 * and the handler gives the flag its meaning.
 */
package net.dornerex.veiled.network.payload.setup.snapshot;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.network.codec.setup.MatchSetupViewCodec;
import net.dornerex.veiled.network.view.setup.room.MatchSetupView;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record MatchSetupPayload(
    MatchSetupView view,
    boolean open
) implements CustomPacketPayload {
    public static final Type<MatchSetupPayload> TYPE = new Type<>(Veiled.id("match_setup"));
    /**
     * The view is written first and the flag second, and the decoder reads them in that same
     * order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MatchSetupPayload> CODEC = StreamCodec.composite(
        MatchSetupViewCodec.CODEC,
        MatchSetupPayload::view,
        ByteBufCodecs.BOOL,
        MatchSetupPayload::open,
        MatchSetupPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
