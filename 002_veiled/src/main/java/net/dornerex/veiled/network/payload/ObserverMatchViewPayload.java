/*
 * Wraps a public match view for observers. The single-field composite codec delegates all encoding
 * to PlayerGameViewCodec.PUBLIC_CODEC and builds the record from its decoded result, so the wire
 * format is exactly that codec's.
 */
package net.dornerex.veiled.network.payload;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.network.PlayerGameViewCodec;
import net.dornerex.veiled.network.view.PublicMatchView;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Public match view sent to observers. */
public record ObserverMatchViewPayload(PublicMatchView view) implements CustomPacketPayload {

	public static final Type<ObserverMatchViewPayload> TYPE = new Type<>(Veiled.id("observer_match_view"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ObserverMatchViewPayload> CODEC = StreamCodec.composite(
			PlayerGameViewCodec.PUBLIC_CODEC,
			ObserverMatchViewPayload::view,
			ObserverMatchViewPayload::new
	);

	@Override
	public Type<ObserverMatchViewPayload> type() {
		return TYPE;
	}

}
