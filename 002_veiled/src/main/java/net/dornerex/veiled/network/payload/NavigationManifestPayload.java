/*
 * Announces a navigation graph for one match and revision: its dimension, a 64-character lowercase
 * hex hash, the byte length and the fragment count. The compact constructor validates these, so a
 * bad manifest fails on both send and receive.
 */
package net.dornerex.veiled.network.payload;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Advertises the graph hash, length and fragment count for one match/map revision. */
public record NavigationManifestPayload(
		UUID matchId,
		String dimension,
		long revision,
		String hash,
		int length,
		int fragments
) implements CustomPacketPayload {

	public static final Type<NavigationManifestPayload> TYPE = new Type<>(Veiled.id("navigation_manifest"));

	public static final StreamCodec<RegistryFriendlyByteBuf, NavigationManifestPayload> CODEC = StreamCodec.of(
			(buf, value) -> {
				buf.writeUUID(value.matchId());
				buf.writeUtf(value.dimension(), 256);
				buf.writeLong(value.revision());
				buf.writeUtf(value.hash(), 64);
				buf.writeVarInt(value.length());
				buf.writeVarInt(value.fragments());
			},
			buf -> new NavigationManifestPayload(
					buf.readUUID(),
					buf.readUtf(256),
					buf.readLong(),
					buf.readUtf(64),
					buf.readVarInt(),
					buf.readVarInt()
			)
	);

	public NavigationManifestPayload {
		// The fragment count must equal the length divided by 16384 and rounded up: 40000 bytes
		// gives (40000 + 16383) / 16384 = 3. The cap of 67108864 is tested first, so that sum
		// can't overflow. The cap allows at most 4096 fragments, which matches the fragment index
		// limit.
		if (!hash.matches("[0-9a-f]{64}")
				|| length < 1
				|| length > 67108864
				|| fragments != (length + 16383) / 16384
				|| revision < 0L) {
			throw new IllegalArgumentException("Invalid navigation manifest");
		}
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

}
