/*
 * Sends an observer the public match view, a bounded list of observer events and an optional
 * meeting snapshot. The wire order differs from the record order: the event revision and the
 * events come before the meeting, which is written last. The reader therefore decodes into locals
 * and builds the record at the end. The order and vote lists of the meeting are limited on read by
 * count. The constructor checks for nulls, rejects negative revisions and caps the events at 128.
 */
package net.dornerex.veiled.network.payload.observer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.game.mechanics.meeting.MeetingDisplaySnapshot;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteIntent;
import net.dornerex.veiled.network.codec.common.BoundedCodecPrimitives;
import net.dornerex.veiled.network.codec.gameplay.PlayerGameViewCodec;
import net.dornerex.veiled.network.codec.observer.ObserverEventCodec;
import net.dornerex.veiled.network.view.gameplay.publicview.PublicMatchView;
import net.dornerex.veiled.network.view.observer.ObserverEvent;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ObserverMeetingPayload(
        UUID roomEpoch,
        UUID observerSessionId,
        long meetingRevision,
        PublicMatchView publicView,
        MeetingDisplaySnapshot meeting,
        long eventRevision,
        List<ObserverEvent> events)
        implements CustomPacketPayload {

    public static final Type<ObserverMeetingPayload> TYPE =
            new Type<>(Veiled.id("observer_meeting_v2"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ObserverMeetingPayload> CODEC =
            StreamCodec.of(
                    (buffer, value) -> {
                        buffer.writeUUID(value.roomEpoch());
                        buffer.writeUUID(value.observerSessionId());
                        buffer.writeVarLong(value.meetingRevision());
                        PlayerGameViewCodec.PUBLIC_CODEC.encode(buffer, value.publicView());
                        // The event revision and the event list come before the meeting block. The
                        // decoder must read them in this same order, even though the record
                        // declares the meeting first.
                        buffer.writeVarLong(value.eventRevision());
                        // Pairs with BoundedCodecPrimitives.readList in the decoder. Both sides
                        // use ObserverEventCodec, so the write and read formats of each event stay
                        // in one place.
                        BoundedCodecPrimitives.list(
                                buffer, value.events(), ObserverEventCodec::write);
                        MeetingDisplaySnapshot meeting = value.meeting();
                        // When there is no meeting, only a false flag is written and the method
                        // returns. The reader then leaves meeting as null and reads nothing
                        // further.
                        buffer.writeBoolean(meeting != null);
                        if (meeting == null) {
                            return;
                        }
                        buffer.writeVarLong(meeting.nominationId());
                        buffer.writeUUID(meeting.nominee());
                        // The turn order is sent as a count followed by the UUIDs in list order.
                        // It is not sorted, so the order of the list is kept.
                        buffer.writeVarInt(meeting.order().size());
                        meeting.order().forEach(buffer::writeUUID);
                        // Each locked vote is a voter UUID followed by its intent. writeEnum sends
                        // the constant's ordinal, so the declaration order of VoteIntent is part
                        // of the wire format.
                        buffer.writeVarInt(meeting.lockedVotes().size());
                        meeting.lockedVotes().forEach(vote -> {
                            buffer.writeUUID(vote.voter());
                            buffer.writeEnum(vote.intent());
                        });
                        // The current voter is optional and is sent as a presence flag plus a
                        // UUID, the same pattern the meeting block as a whole uses.
                        buffer.writeBoolean(meeting.currentVoter() != null);
                        if (meeting.currentVoter() != null) {
                            buffer.writeUUID(meeting.currentVoter());
                        }
                        // The turn ticks and the settling flag come last. The decoder reads them
                        // as the last two constructor arguments, which are evaluated after
                        // currentVoter.
                        buffer.writeVarLong(meeting.turnTicksRemaining());
                        buffer.writeBoolean(meeting.settling());
                    },
                    buffer -> {
                        // Each field is read into a local in wire order before anything is built,
                        // because the meeting follows the events on the wire.
                        UUID roomEpoch = buffer.readUUID();
                        UUID observerSessionId = buffer.readUUID();
                        long meetingRevision = buffer.readVarLong();
                        var publicView = PlayerGameViewCodec.PUBLIC_CODEC.decode(buffer);
                        long eventRevision = buffer.readVarLong();
                        List<ObserverEvent> events = BoundedCodecPrimitives.readList(
                                buffer,
                                ObserverEventCodec::read,
                                "Invalid observer event count: ");
                        MeetingDisplaySnapshot meeting = null;
                        if (buffer.readBoolean()) {
                            long nominationId = buffer.readVarLong();
                            UUID nominee = buffer.readUUID();
                            ArrayList<UUID> order = new ArrayList<>();
                            // count(buffer) runs once as the loop initializer, and the loop counts
                            // down. A count of 3 reads three UUIDs.
                            for (int count = count(buffer); count > 0; count--) {
                                order.add(buffer.readUUID());
                            }
                            ArrayList<MeetingDisplaySnapshot.ShownVote> votes = new ArrayList<>();
                            for (int count = count(buffer); count > 0; count--) {
                                votes.add(new MeetingDisplaySnapshot.ShownVote(
                                        buffer.readUUID(),
                                        buffer.readEnum(VoteIntent.class)));
                            }
                            UUID currentVoter = buffer.readBoolean()
                                    ? buffer.readUUID()
                                    : null;
                            // The last two arguments read the turn ticks and then the settling
                            // flag, following Java's left-to-right evaluation of arguments.
                            meeting = new MeetingDisplaySnapshot(
                                    nominationId,
                                    nominee,
                                    order,
                                    votes,
                                    currentVoter,
                                    buffer.readVarLong(),
                                    buffer.readBoolean());
                        }
                        return new ObserverMeetingPayload(
                                roomEpoch,
                                observerSessionId,
                                meetingRevision,
                                publicView,
                                meeting,
                                eventRevision,
                                events);
                    });

    /**
     * Null is allowed only for meeting. A negative meeting or event revision throws
     * IllegalArgumentException.
     */
    public ObserverMeetingPayload {
        Objects.requireNonNull(roomEpoch);
        Objects.requireNonNull(observerSessionId);
        Objects.requireNonNull(publicView);
        if (meetingRevision < 0 || eventRevision < 0) {
            throw new IllegalArgumentException("Negative observer revision");
        }
        // List.copyOf rejects null elements and makes the list immutable. The limit is checked
        // after the copy, so it applies to the stored list: 128 events pass and 129 throw.
        events = List.copyOf(events);
        if (events.size() > 128) {
            throw new IllegalArgumentException("Too many observer events");
        }
    }

    /**
     * Accepts counts from 0 to 4096 inclusive. A negative count or 4097 throws before any entries
     * are read, which limits how many the two meeting loops allocate. The observer events are
     * bounded elsewhere.
     */
    private static int count(RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        if (count < 0 || count > 4096) {
            throw new IllegalArgumentException("Invalid observer ballot count");
        }
        return count;
    }

    @Override
    public Type<ObserverMeetingPayload> type() {
        return TYPE;
    }
}
