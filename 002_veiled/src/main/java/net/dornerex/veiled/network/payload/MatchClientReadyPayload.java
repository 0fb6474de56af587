/*
 * Reports a prepared reservation back to the server, written as the match id's UUID followed by
 * the token as a fixed eight-byte long, and read in the same order.
 */
package net.dornerex.veiled.network.payload;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Reports that a client prepared every chunk in one server reservation. */
public record MatchClientReadyPayload(UUID matchId, long token) implements CustomPacketPayload {

	public static final Type<MatchClientReadyPayload> TYPE = new Type<>(Veiled.id("match_client_ready"));

	public static final StreamCodec<RegistryFriendlyByteBuf, MatchClientReadyPayload> CODEC = StreamCodec.of(
			(buf, value) -> {
				buf.writeUUID(value.matchId());
				// With no chunk or dimension fields, the match id and this token are all a
				// receiver has to tie the report to its reservation.
				buf.writeLong(value.token());
			},
			buf -> new MatchClientReadyPayload(buf.readUUID(), buf.readLong())
	);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

}
