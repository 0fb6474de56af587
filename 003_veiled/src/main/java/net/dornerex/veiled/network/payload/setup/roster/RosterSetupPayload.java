/*
 * Sends a roster setup view together with an open flag. The view is encoded first by
 * RosterSetupViewCodec, then the flag as one boolean, and the codec decodes them back in that
 * order.
 */
package net.dornerex.veiled.network.payload.setup.roster;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.network.codec.setup.RosterSetupViewCodec;
import net.dornerex.veiled.network.view.setup.roster.RosterSetupView;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RosterSetupPayload(RosterSetupView view, boolean open) implements CustomPacketPayload {
	public static final Type<RosterSetupPayload> TYPE =
			new Type<>(Veiled.id("roster_setup_v3"));

	public static final StreamCodec<RegistryFriendlyByteBuf, RosterSetupPayload> CODEC =
			StreamCodec.composite(
					RosterSetupViewCodec.CODEC, RosterSetupPayload::view,
					ByteBufCodecs.BOOL, RosterSetupPayload::open,
					RosterSetupPayload::new
			);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
