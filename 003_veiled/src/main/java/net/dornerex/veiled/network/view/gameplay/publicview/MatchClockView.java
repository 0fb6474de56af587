/*
 * Carries only the clock part of a public match snapshot, so the timers can be refreshed without
 * rebuilding the rest. It is keyed by match id and public revision. applyTo copies its tick values
 * onto a snapshot only when both keys match and its own sample is not older than the snapshot's.
 */
package net.dornerex.veiled.network.view.gameplay.publicview;

import java.util.UUID;

public record MatchClockView(
    UUID matchId, long publicRevision, long sampledTick, long ticksRemaining, long meetingRemainingTicks) {
  public MatchClockView {
    if (publicRevision < 0) throw new IllegalArgumentException("Negative public revision");
  }

  /**
   * Captures the clock of an existing snapshot, including the meeting timer.
   */
  public MatchClockView(PublicMatchView view) {
    this(view.matchId(), view.revision(), view.sampledTick(), view.ticksRemaining(),
            view.meeting().meetingRemainingTicks());
  }

  public PublicMatchView applyTo(PublicMatchView view) {
    // Returns the view untouched when it is null, belongs to another match or revision, or was
    // sampled later than this clock.
    if (view == null || !matchId.equals(view.matchId()) || publicRevision != view.revision()
            || sampledTick < view.sampledTick()) return view;
    // Equal tick values also return the same instance, so no change can be detected by identity.
    if (sampledTick == view.sampledTick() && ticksRemaining == view.ticksRemaining()
            && meetingRemainingTicks == view.meeting().meetingRemainingTicks()) return view;
    MeetingPublicView meeting = view.meeting();
    return new PublicMatchView(matchId, publicRevision, sampledTick, view.phase(), view.round(), ticksRemaining,
            view.players(), view.publicActions(), view.publicRoster(), view.publicParameters(),
            view.tableLayout(), new MeetingPublicView(meeting.state(), meeting.currentNominee(),
            meeting.boardOccupants(), meetingRemainingTicks, meeting.nominationEndTick()), view.clientTiming(),
            view.result(), view.publicDeclarations(), view.paused(), view.actionsHead(), view.declarationsHead(),
            view.publicActionMarkers(), view.progress());
  }
}
