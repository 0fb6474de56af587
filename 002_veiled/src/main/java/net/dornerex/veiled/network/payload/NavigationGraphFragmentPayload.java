/*
 * Carries one slice of a navigation graph. The constructor requires an index from 0 to 4095,
 * between 1 and 16384 bytes of data, and a hash of exactly 64 lowercase hex characters, then keeps
 * its own copy of the array.
 */
package net.dornerex.veiled.network.payload;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** One slice of a navigation graph identified by its manifest hash. */
public record NavigationGraphFragmentPayload(UUID matchId, String hash, int index, byte[] bytes)
		implements CustomPacketPayload {

	public static final Type<NavigationGraphFragmentPayload> TYPE = new Type<>(Veiled.id("navigation_graph_fragment"));

	public static final StreamCodec<RegistryFriendlyByteBuf, NavigationGraphFragmentPayload> CODEC = StreamCodec.of(
			(buf, value) -> {
				buf.writeUUID(value.matchId());
				buf.writeUtf(value.hash(), 64);
				buf.writeVarInt(value.index());
				// The encoder reads the field directly, so it skips the copy that the public
				// bytes() accessor makes.
				buf.writeByteArray(value.bytes);
			},
			buf -> new NavigationGraphFragmentPayload(
					buf.readUUID(),
					buf.readUtf(64),
					buf.readVarInt(),
					buf.readByteArray(16384)
			)
	);

	public NavigationGraphFragmentPayload {
		if (index < 0
				|| index >= 4096
				|| bytes.length < 1
				|| bytes.length > 16384
				|| !hash.matches("[0-9a-f]{64}")) {
			throw new IllegalArgumentException("Invalid navigation fragment");
		}
		// Cloning here and in bytes() keeps the record's array private, so later edits to a
		// passed-in or returned array can't change the payload.
		bytes = bytes.clone();
	}

	public byte[] bytes() {
		return bytes.clone();
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

}
