/*
 * Carries five roster counts, each sent as a VarInt in a fixed order: villagers, burdeners,
 * accomplices, instigators, neutrals. write and read are kept separate but must stay in step.
 */
package net.dornerex.veiled.network.payload.setup.roster;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SetRosterCountsPayload(int villagers, int burdeners, int accomplices, int instigators,
                                     int neutrals) implements CustomPacketPayload {
	public static final Type<SetRosterCountsPayload> TYPE =
			new Type<>(Veiled.id("set_roster_counts"));

	public static final StreamCodec<RegistryFriendlyByteBuf, SetRosterCountsPayload> CODEC =
			StreamCodec.of(
					(buffer, payload) -> write(buffer, payload),
					buffer -> read(buffer)
			);

	/**
	 * VarInt keeps small counts compact: any value from 0 to 127 takes one byte, so five such
	 * counts fit in five bytes. A negative value takes five bytes, and nothing here rejects it.
	 */
	private static void write(RegistryFriendlyByteBuf buffer, SetRosterCountsPayload payload) {
		buffer.writeVarInt(payload.villagers());
		buffer.writeVarInt(payload.burdeners());
		buffer.writeVarInt(payload.accomplices());
		buffer.writeVarInt(payload.instigators());
		buffer.writeVarInt(payload.neutrals());
	}

	private static SetRosterCountsPayload read(RegistryFriendlyByteBuf buffer) {
		// Arguments evaluate left to right, so the five reads map to the components in the same
		// order write used.
		return new SetRosterCountsPayload(
				buffer.readVarInt(),
				buffer.readVarInt(),
				buffer.readVarInt(),
				buffer.readVarInt(),
				buffer.readVarInt()
		);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
