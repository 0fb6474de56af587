/*
 * Encodes an observer event as a shared header of fact id, round and match phase, then a var-int
 * tag from 0 to 4 that selects one of five detail shapes, each written field by field. read
 * decodes the same header, switches on the tag and rebuilds the detail by reading fields in
 * exactly the order write produced them. The tag numbers are the only link between the two
 * switches, so a tag or field order changed in one method must be changed in the other.
 */
package net.dornerex.veiled.network.codec.observer;

import net.dornerex.veiled.game.history.action.ActionResolutionStatus;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.BaseVoteCause;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.EffectiveVoteState;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteIntent;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.network.codec.common.BoundedCodecPrimitives;
import net.dornerex.veiled.network.view.observer.ObserverEvent;
import net.minecraft.network.RegistryFriendlyByteBuf;

public final class ObserverEventCodec {

    private ObserverEventCodec() { }

    public static void write(RegistryFriendlyByteBuf buffer, ObserverEvent event) {
        buffer.writeVarLong(event.factId());
        buffer.writeVarInt(event.round());
        // writeEnum writes the ordinal, so reordering the constants of MatchPhase, VoteIntent,
        // EffectiveVoteState, BaseVoteCause, BoardDisposition or ActionResolutionStatus changes
        // what bytes on the wire mean.
        buffer.writeEnum(event.phase());

        // A pattern switch statement must be exhaustive, and with no default here a new Detail
        // type will not compile until it gets a case and an unused tag number.
        switch (event.detail()) {
            case ObserverEvent.LockedVote value -> {
                buffer.writeVarInt(0);
                buffer.writeVarLong(value.nominationId());
                buffer.writeUUID(value.voter());
                buffer.writeEnum(value.shown());
                buffer.writeVarLong(value.sequence());
            }
            case ObserverEvent.Checkpoint value -> {
                buffer.writeVarInt(1);
                buffer.writeVarLong(value.nominationId());
                // Each checkpoint row carries its voter, shown intent, counted state, base cause
                // and a nested list of change strings. Both the row list and each row's change
                // list are written with BoundedCodecPrimitives and read back with its readList.
                BoundedCodecPrimitives.list(buffer, value.rows(), (out, row) -> {
                    out.writeUUID(row.voter());
                    out.writeEnum(row.shown());
                    out.writeEnum(row.counted());
                    out.writeEnum(row.baseCause());
                    BoundedCodecPrimitives.list(out, row.changes(), BoundedCodecPrimitives::string);
                });
            }
            case ObserverEvent.Outcome value -> {
                buffer.writeVarInt(2);
                buffer.writeVarLong(value.nominationId());
                buffer.writeUUID(value.nominee());
                buffer.writeVarInt(value.yesVotes());
                buffer.writeVarInt(value.requiredVotes());
                buffer.writeBoolean(value.qualified());
                buffer.writeVarInt(value.placementScore());
                buffer.writeEnum(value.board());
            }
            case ObserverEvent.Interrupted value -> {
                buffer.writeVarInt(3);
                buffer.writeVarLong(value.nominationId());
            }
            case ObserverEvent.ActionResolution value -> {
                buffer.writeVarInt(4);
                buffer.writeUUID(value.executionId());
                buffer.writeUUID(value.actor());
                buffer.writeUtf(value.abilityId());
                buffer.writeEnum(value.status());
            }
        }
    }

    public static ObserverEvent read(RegistryFriendlyByteBuf buffer) {
        long factId = buffer.readVarLong();
        int round = buffer.readVarInt();
        MatchPhase phase = buffer.readEnum(MatchPhase.class);

        // The tag is read only after the header, matching write. Within each case, constructor
        // arguments are evaluated left to right, which keeps the reads aligned with the fields
        // write emitted.
        ObserverEvent.Detail detail = switch (buffer.readVarInt()) {
            case 0 -> new ObserverEvent.LockedVote(
                    buffer.readVarLong(),
                    buffer.readUUID(),
                    buffer.readEnum(VoteIntent.class),
                    buffer.readVarLong()
            );
            case 1 -> new ObserverEvent.Checkpoint(
                    buffer.readVarLong(),
                    BoundedCodecPrimitives.readList(
                            buffer,
                            in -> new ObserverEvent.Row(
                                    in.readUUID(),
                                    in.readEnum(VoteIntent.class),
                                    in.readEnum(EffectiveVoteState.class),
                                    in.readEnum(BaseVoteCause.class),
                                    BoundedCodecPrimitives.readList(in, BoundedCodecPrimitives::string, "Invalid vote changes: ")
                            ),
                            "Invalid checkpoint rows: "
                    )
            );
            case 2 -> new ObserverEvent.Outcome(
                    buffer.readVarLong(),
                    buffer.readUUID(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readBoolean(),
                    buffer.readVarInt(),
                    buffer.readEnum(ObserverEvent.BoardDisposition.class)
            );
            case 3 -> new ObserverEvent.Interrupted(buffer.readVarLong());
            // abilityId is read with readUtf() and no explicit limit, so the buffer's default
            // maximum string length applies.
            case 4 -> new ObserverEvent.ActionResolution(
                    buffer.readUUID(),
                    buffer.readUUID(),
                    buffer.readUtf(),
                    buffer.readEnum(ActionResolutionStatus.class)
            );
            // Any tag outside 0 to 4 stops decoding with an exception instead of leaving the
            // remaining bytes misread as later fields.
            default -> throw new IllegalArgumentException("Invalid observer event kind");
        };

        return new ObserverEvent(factId, round, phase, detail);
    }
}
