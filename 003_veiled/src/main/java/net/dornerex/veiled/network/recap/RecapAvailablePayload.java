/*
 * Announces a finished recap by its key, schema version, revision and completion sequence,
 * together with why it was sent, the viewer's personal result, the winning team and two flags,
 * without carrying recap data itself. The key is flattened into its room-epoch and match UUIDs on
 * the wire and rebuilt into a RecapKey on decode.
 */
package net.dornerex.veiled.network.recap;

import java.util.Objects;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.presentation.recap.model.PersonalResult;
import net.dornerex.veiled.presentation.recap.model.RecapKey;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Lightweight header announcing that a recap is available. */
public record RecapAvailablePayload(
        RecapKey key,
        int schemaVersion,
        long revision,
        long completionSequence,
        RecapDeliveryPurpose purpose,
        PersonalResult personalResult,
        Team winningTeam,
        boolean aborted,
        boolean historyReady) implements CustomPacketPayload {
    public static final Type<RecapAvailablePayload> TYPE =
            new Type<>(Veiled.id("recap_available_v1"));

    /**
     * Write order must match the decoder's argument order exactly; enums travel as ordinals, so
     * adding or reordering constants in RecapDeliveryPurpose, PersonalResult or Team changes the
     * wire meaning.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RecapAvailablePayload> CODEC =
            StreamCodec.of((buffer, payload) -> {
                buffer.writeUUID(payload.key.roomEpoch());
                buffer.writeUUID(payload.key.matchId());
                buffer.writeVarInt(payload.schemaVersion);
                buffer.writeVarLong(payload.revision);
                buffer.writeVarLong(payload.completionSequence);
                buffer.writeEnum(payload.purpose);
                buffer.writeEnum(payload.personalResult);
                buffer.writeEnum(payload.winningTeam);
                buffer.writeBoolean(payload.aborted);
                buffer.writeBoolean(payload.historyReady);
            }, buffer -> new RecapAvailablePayload(
                    new RecapKey(buffer.readUUID(), buffer.readUUID()),
                    buffer.readVarInt(), buffer.readVarLong(), buffer.readVarLong(),
                    buffer.readEnum(RecapDeliveryPurpose.class),
                    buffer.readEnum(PersonalResult.class),
                    buffer.readEnum(Team.class),
                    buffer.readBoolean(), buffer.readBoolean()));

    /**
     * Revision may be zero but not negative, while schema version and completion sequence must be
     * at least 1, so a decoded zero or negative value throws.
     */
    public RecapAvailablePayload {
        Objects.requireNonNull(key);
        Objects.requireNonNull(purpose);
        Objects.requireNonNull(personalResult);
        Objects.requireNonNull(winningTeam);
        RecapProtocol.revision(revision);
        if (schemaVersion < 1 || completionSequence < 1) {
            throw new IllegalArgumentException("Invalid recap header");
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
