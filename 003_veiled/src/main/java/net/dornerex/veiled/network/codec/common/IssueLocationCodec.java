/*
 * Writes a nullable issue location as a presence boolean followed, when present, by its integer x,
 * y and z, and reads it back as either a new location or null.
 */
package net.dornerex.veiled.network.codec.common;

import net.dornerex.veiled.map.validation.IssueLocation;
import net.minecraft.network.RegistryFriendlyByteBuf;

public final class IssueLocationCodec {
	private IssueLocationCodec() {
	}

	public static void write(RegistryFriendlyByteBuf buffer, IssueLocation location) {
		buffer.writeBoolean(location != null);
		if (location != null) {
			buffer.writeInt(location.x());
			buffer.writeInt(location.y());
			buffer.writeInt(location.z());
		}
	}

	public static IssueLocation read(RegistryFriendlyByteBuf buffer) {
		// The three readInt calls run left to right, matching the x, y, z write order.
		return buffer.readBoolean()
				? new IssueLocation(buffer.readInt(), buffer.readInt(), buffer.readInt())
				: null;
	}
}
