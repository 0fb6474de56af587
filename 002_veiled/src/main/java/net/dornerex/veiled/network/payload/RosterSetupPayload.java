/*
 * Carries a RosterSetupView together with an open flag, under the "roster_setup" type id. The
 * composite codec writes the view with RosterSetupViewCodec.CODEC and then the flag as one boolean
 * byte. It reads them back in that same order into the record constructor.
 */
package net.dornerex.veiled.network.payload;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.network.RosterSetupViewCodec;
import net.dornerex.veiled.network.view.RosterSetupView;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RosterSetupPayload(RosterSetupView view, boolean open) implements CustomPacketPayload {
    public static final Type<RosterSetupPayload> TYPE = new Type<>(Veiled.id("roster_setup"));
    /**
     * The codec pairs must stay in the constructor's parameter order, view then open, because
     * composite passes decoded values to RosterSetupPayload::new positionally.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RosterSetupPayload> CODEC = StreamCodec.composite(
            RosterSetupViewCodec.CODEC,
            RosterSetupPayload::view,
            ByteBufCodecs.BOOL,
            RosterSetupPayload::open,
            RosterSetupPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
