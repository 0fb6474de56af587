/*
 * Pairs a match setup view with an open flag for the network. The composite codec writes the view
 * through MatchSetupViewCodec first and then one boolean, and decodes them in that order.
 */
package net.dornerex.veiled.network.payload;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.network.MatchSetupViewCodec;
import net.dornerex.veiled.network.view.MatchSetupView;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Wire form of the match setup view together with its open flag. */
public record MatchSetupPayload(MatchSetupView view, boolean open) implements CustomPacketPayload {

	public static final Type<MatchSetupPayload> TYPE = new Type<>(Veiled.id("match_setup"));

	public static final StreamCodec<RegistryFriendlyByteBuf, MatchSetupPayload> CODEC =
			StreamCodec.composite(
					MatchSetupViewCodec.CODEC, MatchSetupPayload::view,
					ByteBufCodecs.BOOL, MatchSetupPayload::open,
					MatchSetupPayload::new
			);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

}
