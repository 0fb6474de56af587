/*
 * Carries a client request to set one lobby participant's join state, plus the server's Result
 * reply, as custom payloads. Both records start with the same wire prefix, written by
 * writeOperation: the room epoch UUID, the operation UUID, then a revision as a VarLong. A reply
 * can therefore be matched to its request by epoch and operation id. The request then adds the
 * player UUID and the state enum, and the reply adds a Status.
 */
package net.dornerex.veiled.network.payload.setup.room;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.connection.JoinState;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SetLobbyParticipantStatePayload(
		UUID roomEpoch,
		UUID operationId,
		long expectedPreferenceRevision,
		UUID playerId,
		JoinState state
) implements CustomPacketPayload {
	public static final Type<SetLobbyParticipantStatePayload> TYPE =
			new Type<>(Veiled.id("set_lobby_participant_state"));

	public static final StreamCodec<RegistryFriendlyByteBuf, SetLobbyParticipantStatePayload> CODEC =
			StreamCodec.of(
					(buf, value) -> {
						// This is the shared prefix, and both decoders read these three fields in
						// this same order. Changing writeOperation therefore changes the layout of
						// both records at once.
						writeOperation(
								buf,
								value.roomEpoch(),
								value.operationId(),
								value.expectedPreferenceRevision()
						);
						buf.writeUUID(value.playerId());
						// writeEnum sends the constant's ordinal, so reordering the JoinState
						// constants changes what existing wire values mean.
						buf.writeEnum(value.state());
					},
					buf -> new SetLobbyParticipantStatePayload(
							buf.readUUID(),
							buf.readUUID(),
							buf.readVarLong(),
							buf.readUUID(),
							buf.readEnum(JoinState.class)
					)
			);

	public SetLobbyParticipantStatePayload {
		Objects.requireNonNull(roomEpoch);
		Objects.requireNonNull(operationId);
		Objects.requireNonNull(playerId);
		Objects.requireNonNull(state);

		// The compact constructor also runs on decode, so a negative revision read from the
		// network throws here instead of producing a payload.
		if (expectedPreferenceRevision < 0L) {
			throw new IllegalArgumentException(
					"Negative roster preference revision"
			);
		}
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private static void writeOperation(
			RegistryFriendlyByteBuf buffer,
			UUID roomEpoch,
			UUID operationId,
			long revision
	) {
		buffer.writeUUID(roomEpoch);
		buffer.writeUUID(operationId);
		buffer.writeVarLong(revision);
	}

	public record Result(
			UUID roomEpoch,
			UUID operationId,
			long preferenceRevision,
			Status status
	) implements CustomPacketPayload {
		public static final Type<Result> TYPE =
				new Type<>(Veiled.id("lobby_participant_state_result"));

		public static final StreamCodec<RegistryFriendlyByteBuf, Result> CODEC =
				StreamCodec.of(
						(buf, value) -> {
							writeOperation(
									buf,
									value.roomEpoch(),
									value.operationId(),
									value.preferenceRevision()
							);
							buf.writeEnum(value.status());
						},
						buf -> new Result(
								buf.readUUID(),
								buf.readUUID(),
								buf.readVarLong(),
								buf.readEnum(Status.class)
						)
				);

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}

		/**
		 * Statuses are encoded by ordinal, so PENDING is 0 and STORAGE_UNCERTAIN is 6. Inserting a
		 * constant shifts every value after it.
		 */
		public enum Status {
			PENDING,
			COMMITTED,
			CONFLICT,
			FORBIDDEN,
			BUSY,
			STORAGE_FAILED,
			STORAGE_UNCERTAIN
		}
	}
}
