/*
 * Carries one chunk of a server reservation to a client as a network payload: match id, dimension
 * name, chunk coordinates and a token. The encoder writes these fields in a fixed order, and the
 * decoder reads them back in exactly that order into the record constructor.
 */
package net.dornerex.veiled.network.payload;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Requests client preparation for one chunk in a server reservation. */
public record MatchClientLoadingPayload(UUID matchId, String dimension, int chunkX, int chunkZ, long token)
		implements CustomPacketPayload {

	public static final Type<MatchClientLoadingPayload> TYPE = new Type<>(Veiled.id("match_client_loading"));

	public static final StreamCodec<RegistryFriendlyByteBuf, MatchClientLoadingPayload> CODEC = StreamCodec.of(
			(buf, value) -> {
				buf.writeUUID(value.matchId());
				// Both sides cap the dimension string at 256 characters, so a longer name fails to
				// encode rather than being cut short.
				buf.writeUtf(value.dimension(), 256);
				buf.writeInt(value.chunkX());
				buf.writeInt(value.chunkZ());
				buf.writeLong(value.token());
			},
			buf -> new MatchClientLoadingPayload(
					buf.readUUID(),
					buf.readUtf(256),
					buf.readInt(),
					buf.readInt(),
					buf.readLong()
			)
	);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

}
