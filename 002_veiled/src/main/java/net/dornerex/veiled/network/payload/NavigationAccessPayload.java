/*
 * Sends the set of blocked portal ids for one navigation revision. The encoder writes the match
 * id, revision, permitted flag and a VarInt count, then each id as a VarInt. The decoder bounds
 * the count before reading, and the compact constructor checks every value on both sides.
 */
package net.dornerex.veiled.network.payload;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Navigation permission overlay listing the blocked portals for one revision. */
public record NavigationAccessPayload(
		UUID matchId,
		long revision,
		boolean permitted,
		Set<Integer> blockedPortals
) implements CustomPacketPayload {

	public static final Type<NavigationAccessPayload> TYPE = new Type<>(Veiled.id("navigation_access"));

	public static final StreamCodec<RegistryFriendlyByteBuf, NavigationAccessPayload> CODEC = StreamCodec.of(
			(buf, value) -> {
				buf.writeUUID(value.matchId());
				buf.writeLong(value.revision());
				buf.writeBoolean(value.permitted());
				buf.writeVarInt(value.blockedPortals().size());
				for (int portal : value.blockedPortals()) {
					buf.writeVarInt(portal);
				}
			},
			buf -> {
				UUID match = buf.readUUID();
				long revision = buf.readLong();
				boolean permitted = buf.readBoolean();
				int count = buf.readVarInt();
				// The count is checked before any ids are read, so a bad length can't start an
				// enormous read loop; a count of 0 simply yields an empty set.
				if (count < 0 || count > 65536) {
					throw new IllegalArgumentException("Invalid portal count");
				}
				Set<Integer> blocked = new HashSet<>();
				for (int index = 0; index < count; index++) {
					// Repeated ids on the wire collapse into one set entry, so the resulting set
					// can be smaller than count.
					blocked.add(buf.readVarInt());
				}
				return new NavigationAccessPayload(match, revision, permitted, blocked);
			}
	);

	public NavigationAccessPayload {
		// The set is copied into an unmodifiable set, which also rejects null elements, before
		// validation. The revision must be non-negative and each id must lie in 0..65535, so an id
		// of 65536 or -1 makes construction throw whether sending or receiving.
		blockedPortals = Set.copyOf(blockedPortals);
		if (revision < 0L
				|| blockedPortals.size() > 65536
				|| blockedPortals.stream().anyMatch(id -> id < 0 || id >= 65536)) {
			throw new IllegalArgumentException("Invalid navigation access overlay");
		}
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

}
