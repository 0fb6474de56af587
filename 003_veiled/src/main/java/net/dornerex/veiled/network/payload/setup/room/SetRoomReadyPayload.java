/*
 * Carries a client's ready or unready toggle for a room, tied to a ReadyToken snapshot of the
 * room's epoch and four revision counters. The codec flattens the token into one UUID and four
 * VarLongs, placed between the operation id and the ready flag.
 */
package net.dornerex.veiled.network.payload.setup.room;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.network.view.setup.room.ReadyToken;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SetRoomReadyPayload(UUID operationId, ReadyToken token, boolean ready) implements CustomPacketPayload {
	public static final Type<SetRoomReadyPayload> TYPE = new Type<>(Veiled.id("room_ready"));
	public static final StreamCodec<RegistryFriendlyByteBuf, SetRoomReadyPayload> CODEC =
			StreamCodec.of(
					(b, p) -> {
						b.writeUUID(p.operationId());
						b.writeUUID(p.token().roomEpoch());
						b.writeVarLong(p.token().waitingCycle());
						b.writeVarLong(p.token().selectionRevision());
						b.writeVarLong(p.token().publicRulesRevision());
						b.writeVarLong(p.token().rosterRevision());
						b.writeBoolean(p.ready());
					},
					b -> new SetRoomReadyPayload(
							b.readUUID(),
							new ReadyToken(b.readUUID(), b.readVarLong(), b.readVarLong(), b.readVarLong(), b.readVarLong()), b.readBoolean()
					)
			);

	/**
	 * Each call draws a fresh random operation id.
	 */
	public SetRoomReadyPayload(ReadyToken token, boolean ready) {
		this(UUID.randomUUID(), token, ready);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
