package net.dornerex.veiled.client.observer;

import net.dornerex.veiled.client.hud.ClientUiState;
import net.dornerex.veiled.client.session.ClientAudienceState;
import net.dornerex.veiled.client.session.ClientObserverView;
import net.dornerex.veiled.client.session.CountdownProjection;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.network.payload.observer.ObserverMeetingPayload;
import net.dornerex.veiled.network.view.setup.room.RoomView;

/// Stores the newest authoritative observer meeting projection bound to the
/// current room, seat, and match. Counter ordering and clock calibration are
/// independent so a newer clock sample is taken even when the meeting revision
/// does not change.
public final class ClientObserverMeetingState {
    private static ObserverMeetingPayload current;
    private static ObserverMeetingPayload clockSample;
    private static CountdownProjection countdown;

    private ClientObserverMeetingState() {
    }

    /// Accepts only the meeting snapshot compatible with the current room
    /// association and forwards its public projection.
    /// @param next meeting projection received for this observer seat
    public static void receive(ObserverMeetingPayload next) {
        RoomView room = ClientRoomState.view();
        ClientObserverView observer = ClientAudienceState.view();
        // Drop snapshots for another room epoch, seat or match, and any older than the observer's
        // current public revision.
        if (room == null || observer == null
                || !room.roomEpoch().equals(next.roomEpoch())
                || !java.util.Objects.equals(
                ClientAudienceState.observerSessionId(), next.observerSessionId())
                || !observer.match().matchId().equals(next.publicView().matchId())
                || observer.match().revision() > next.publicView().revision()) return;
        // Reject when any counter goes backwards. A snapshot equal on all three counters is kept
        // only if its sampled tick beats both the current and the clock sample.
        if (current != null
                && (next.meetingRevision() < current.meetingRevision()
                || next.publicView().revision() < current.publicView().revision()
                || next.eventRevision() < current.eventRevision()
                || (next.meetingRevision() == current.meetingRevision()
                && next.publicView().revision() == current.publicView().revision()
                && next.publicView().sampledTick()
                <= Math.max(current.publicView().sampledTick(),
                clockSample == null ? Long.MIN_VALUE
                        : clockSample.publicView().sampledTick())
                && next.eventRevision() == current.eventRevision()))) {
            return;
        }
        // The countdown is resampled only when the meeting revision, public revision or sampled
        // tick advances. An event-only change updates current but keeps the running clock.
        boolean clockChanged = clockSample == null
                || next.meetingRevision() > clockSample.meetingRevision()
                || next.publicView().revision() > clockSample.publicView().revision()
                || next.publicView().sampledTick() > clockSample.publicView().sampledTick();
        current = next;
        if (clockChanged) {
            clockSample = next;
            // -1 marks no live meeting, the same value remainingTicks returns before any sample.
            countdown = CountdownProjection.sample(next.meeting() == null ? -1L
                            : next.meeting().turnTicksRemaining(),
                    ClientUiState.clientTick(), next.publicView().paused());
        }
        // The public view is forwarded only after the snapshot passed every ordering check.
        ClientAudienceState.receive(next.publicView());
    }

    /// Returns the newest accepted meeting projection.
    public static ObserverMeetingPayload view() {
        return current;
    }

    /// Projects the remaining live meeting turn time from the retained ordered
    /// observer snapshot.
    public static long remainingTicks() {
        return countdown == null ? -1L : countdown.remaining(ClientUiState.clientTick());
    }

    /// Clears every meeting-derived value.
    public static void clear() {
        current = null;
        clockSample = null;
        countdown = null;
    }
}
