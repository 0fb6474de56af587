/*
 * Immutable public snapshot of a match, numbered by a non-negative revision and stamped with the
 * tick it was sampled at. The clock fields are sampledTick, ticksRemaining and the meeting timer,
 * and MatchClockView can refresh them. sameContent compares everything except the revision and the
 * clock, so content changes can be told apart from timer movement. The with- methods return copies
 * that swap the history heads, the history lists or the revision and keep all other fields.
 */
package net.dornerex.veiled.network.view.gameplay.publicview;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.game.history.action.PublicActionMarker;
import net.dornerex.veiled.game.knowledge.presentation.PublicDeclaration;
import net.dornerex.veiled.game.mechanics.resolution.PublicResolutionProgress;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.network.history.HistoryHead;
import net.dornerex.veiled.network.view.gameplay.participant.ClientTimingView;
import net.dornerex.veiled.network.view.recap.GameResultView;
import net.dornerex.veiled.network.view.setup.roster.RosterConfigurationView;

public record PublicMatchView(
    UUID matchId, long revision, long sampledTick, MatchPhase phase,
    int round, long ticksRemaining, List<PlayerPublicView> players,
    List<PublicActionView> publicActions, RosterConfigurationView publicRoster,
    PublicMatchParametersView publicParameters, TableLayoutView tableLayout, MeetingPublicView meeting,
    ClientTimingView clientTiming, GameResultView result,
    List<PublicDeclaration> publicDeclarations, boolean paused, HistoryHead actionsHead,
    HistoryHead declarationsHead, List<PublicActionMarker> publicActionMarkers,
    PublicResolutionProgress progress) {
  public PublicMatchView {
    // Rejects a negative revision, copies the four lists into unmodifiable lists and requires
    // progress; other fields are stored as given.
    if (revision < 0) throw new IllegalArgumentException("Negative public revision");
    players = List.copyOf(players);
    publicActions = List.copyOf(publicActions);
    publicDeclarations = List.copyOf(publicDeclarations);
    publicActionMarkers = List.copyOf(publicActionMarkers);
    Objects.requireNonNull(progress);
  }

  /**
   * Short form for a fresh snapshot: both history heads start null, progress is READY, and the
   * markers are derived from publicActions for this round.
   */
  public PublicMatchView(UUID matchId, long revision, long sampledTick,
                         MatchPhase phase, int round, long ticksRemaining,
                         List<PlayerPublicView> players, List<PublicActionView> publicActions,
                         RosterConfigurationView publicRoster, PublicMatchParametersView publicParameters, TableLayoutView tableLayout,
                         MeetingPublicView meeting, ClientTimingView clientTiming, GameResultView result,
                         List<PublicDeclaration> publicDeclarations, boolean paused) {
    this(matchId, revision, sampledTick, phase, round, ticksRemaining, players, publicActions, publicRoster,
            publicParameters, tableLayout, meeting, clientTiming, result, publicDeclarations, paused, null, null,
            PublicActionView.currentMarkers(publicActions, round),
            PublicResolutionProgress.READY);
  }

  /**
   * Replaces only the two history heads.
   */
  public PublicMatchView withHistoryHeads(HistoryHead actions, HistoryHead declarations) {
    return new PublicMatchView(matchId, revision, sampledTick, phase, round, ticksRemaining, players, publicActions,
            publicRoster, publicParameters, tableLayout, meeting, clientTiming, result, publicDeclarations, paused,
            actions, declarations, publicActionMarkers, progress);
  }

  /**
   * Swaps in new action and declaration lists but keeps the existing publicActionMarkers; the
   * markers are not recomputed from the new actions.
   */
  public PublicMatchView withHistory(List<PublicActionView> actions, List<PublicDeclaration> declarations) {
    return new PublicMatchView(matchId, revision, sampledTick, phase, round, ticksRemaining, players, actions,
            publicRoster, publicParameters, tableLayout, meeting, clientTiming, result, declarations, paused,
            actionsHead, declarationsHead, publicActionMarkers, progress);
  }

  /**
   * Ignores the revision, sampledTick, ticksRemaining and the meeting's remaining ticks. Example:
   * a snapshot at tick 100 with 40 ticks left and one at tick 110 with 30 left, equal in
   * everything else, compare as the same content.
   */
  public boolean sameContent(PublicMatchView o) {
    // result, currentNominee and the history heads are compared with Objects.equals, which accepts
    // null; the other fields are dereferenced directly.
    return o != null && matchId.equals(o.matchId) && phase == o.phase && round == o.round && paused == o.paused
            && Objects.equals(actionsHead, o.actionsHead) && Objects.equals(declarationsHead, o.declarationsHead)
            && publicActionMarkers.equals(o.publicActionMarkers)
            && progress.equals(o.progress)
            && players.equals(o.players) && publicActions.equals(o.publicActions)
            && publicRoster.equals(o.publicRoster) && publicParameters.equals(o.publicParameters)
            && tableLayout.equals(o.tableLayout)
            && clientTiming.equals(o.clientTiming) && Objects.equals(result, o.result)
            && publicDeclarations.equals(o.publicDeclarations) && meeting.state() == o.meeting.state()
            && Objects.equals(meeting.currentNominee(), o.meeting.currentNominee())
            && meeting.boardOccupants().equals(o.meeting.boardOccupants())
            && meeting.nominationEndTick() == o.meeting.nominationEndTick();
  }

  /** Copies this frame under a new revision; the clock fields are kept unchanged. */
  public PublicMatchView withRevision(long nextRevision) {
    // History heads, markers and progress carry over too.
    return new PublicMatchView(matchId, nextRevision, sampledTick, phase, round, ticksRemaining, players,
            publicActions, publicRoster, publicParameters, tableLayout, meeting, clientTiming, result,
            publicDeclarations, paused, actionsHead, declarationsHead, publicActionMarkers, progress);
  }
}
