/*
 * Asks the server for the fragments of one graph, naming it by match id and a hash capped at 64
 * characters on both encode and decode. This record itself doesn't check the hash's format.
 */
package net.dornerex.veiled.network.payload;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client request for all fragments belonging to one manifest hash. */
public record NavigationGraphRequestPayload(UUID matchId, String hash)
		implements CustomPacketPayload {

	public static final Type<NavigationGraphRequestPayload> TYPE = new Type<>(Veiled.id("navigation_graph_request"));

	public static final StreamCodec<RegistryFriendlyByteBuf, NavigationGraphRequestPayload> CODEC = StreamCodec.of(
			(buf, value) -> {
				buf.writeUUID(value.matchId());
				buf.writeUtf(value.hash(), 64);
			},
			buf -> new NavigationGraphRequestPayload(buf.readUUID(), buf.readUtf(64))
	);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

}
