/*
 * Carries the countdown values of a public match view, tagged with match id, public revision and
 * sample tick, so they can be sent apart from the view and applied to it. applyTo rebuilds the
 * view with the new countdowns only when the sample belongs to the same match and revision and is
 * not older.
 */
package net.dornerex.veiled.network.view;

import java.util.UUID;

/** Timestamped countdown values for the active match. */
public record MatchClockView(
        UUID matchId,
        long publicRevision,
        long sampledTick,
        long ticksRemaining,
        long meetingRemainingTicks) {
    public MatchClockView {
        // Revisions start at zero; a negative one is rejected at construction.
        if (publicRevision < 0) {
            throw new IllegalArgumentException("Negative public revision");
        }
    }

    public MatchClockView(PublicMatchView view) {
        this(view.matchId(), view.revision(), view.sampledTick(), view.ticksRemaining(),
                view.meeting().meetingRemainingTicks());
    }

    public PublicMatchView applyTo(PublicMatchView view) {
        // The view comes back unchanged when it is null, from another match, at another revision,
        // or sampled later: a clock sampled at tick 100 is ignored by a view already at tick 120.
        if (view == null
                || !matchId.equals(view.matchId())
                || publicRevision != view.revision()
                || sampledTick < view.sampledTick()) {
            return view;
        }
        // When nothing differs, the same instance is returned instead of allocating a new view.
        if (sampledTick == view.sampledTick()
                && ticksRemaining == view.ticksRemaining()
                && meetingRemainingTicks == view.meeting().meetingRemainingTicks()) {
            return view;
        }

        MeetingPublicView meeting = view.meeting();
        return new PublicMatchView(
                matchId,
                publicRevision,
                sampledTick,
                view.phase(),
                view.round(),
                ticksRemaining,
                view.players(),
                view.publicActions(),
                view.publicRoster(),
                view.publicParameters(),
                view.tableLayout(),
                new MeetingPublicView(
                        meeting.state(),
                        meeting.currentNominee(),
                        meeting.boardOccupants(),
                        meetingRemainingTicks,
                        meeting.nominationEndTick()),
                view.clientTiming(),
                view.result(),
                view.publicDeclarations());
    }
}
