/*
 * Sends a nomination naming a match and a nominee. Both UUIDs travel as UTF-8 text converted with
 * UUID.toString and UUID.fromString, rather than as raw 16-byte UUIDs.
 */
package net.dornerex.veiled.network.payload;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record NominatePayload(UUID matchId, UUID nominee) implements CustomPacketPayload {

	public static final Type<NominatePayload> TYPE = new Type<>(Veiled.id("nominate"));

	public static final StreamCodec<RegistryFriendlyByteBuf, NominatePayload> CODEC =
			StreamCodec.composite(
					ByteBufCodecs.STRING_UTF8.map(UUID::fromString, UUID::toString), NominatePayload::matchId,
					ByteBufCodecs.STRING_UTF8.map(UUID::fromString, UUID::toString), NominatePayload::nominee,
					NominatePayload::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

}
