/*
 * Holds one viewer's private slice of a match snapshot and merges it with the shared public
 * snapshot into a full per-player game view. The private part records its own revision, the public
 * revision it was built against, and the tick it was sampled at. combine only accepts a public
 * snapshot with the same match id and that exact revision. It then ages the public timers by the
 * ticks between the two samples, and the viewer's own alive flag overrides the public one.
 */
package net.dornerex.veiled.network.view.gameplay.participant;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.game.mechanics.meeting.MeetingState;
import net.dornerex.veiled.network.history.HistoryHead;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.gameplay.publicview.EarlyEndVoteView;
import net.dornerex.veiled.network.view.gameplay.publicview.MeetingPublicView;
import net.dornerex.veiled.network.view.gameplay.publicview.PlayerPublicView;
import net.dornerex.veiled.network.view.gameplay.publicview.PublicMatchView;
import net.dornerex.veiled.network.view.gameplay.publicview.RolePublicView;

/**
 * publicRevision names the PublicMatchView revision this private state pairs with; knowledgeHead
 * is null when the shorter constructor is used.
 */
public record PrivatePlayerView(UUID matchId, long revision, long publicRevision, long sampledTick,
                                UUID viewerId, RolePublicView ownRole, List<String> ownWinConditions, boolean alive,
                                boolean nightReady, int deadYesVotesRemaining, List<AbilityView> abilities,
                                List<PendingPromptView> prompts, List<KnowledgeView> knowledge,
                                List<BadTeamMemberView> badTeamMembers, PositionView requiredPosition,
                                NominationView nomination, EarlyEndVoteView earlyEndVote, PrivateVoteView vote,
                                RolePrivateState roleState, HistoryHead knowledgeHead) {
  public PrivatePlayerView {
    // roleState must not be null; RolePrivateState.empty() serves when a role has no private
    // state.
    Objects.requireNonNull(roleState);
    // Revisions start at zero, and a negative value in either one is rejected.
    if (revision < 0 || publicRevision < 0) throw new IllegalArgumentException("Negative private revision");
    // Each list is copied into an unmodifiable list, so later edits to the caller's lists do not
    // show here; a null list or null element throws a NullPointerException.
    ownWinConditions = List.copyOf(ownWinConditions);
    abilities = List.copyOf(abilities);
    prompts = List.copyOf(prompts);
    knowledge = List.copyOf(knowledge);
    badTeamMembers = List.copyOf(badTeamMembers);
  }

  /**
   * Builds the view without a knowledge history head and leaves that field null.
   */
  public PrivatePlayerView(UUID matchId, long revision, long publicRevision, long sampledTick, UUID viewerId,
                           RolePublicView ownRole, List<String> ownWinConditions, boolean alive, boolean nightReady,
                           int deadYesVotesRemaining, List<AbilityView> abilities, List<PendingPromptView> prompts,
                           List<KnowledgeView> knowledge, List<BadTeamMemberView> badTeamMembers,
                           PositionView requiredPosition, NominationView nomination, EarlyEndVoteView earlyEndVote,
                           PrivateVoteView vote, RolePrivateState roleState) {
    this(matchId, revision, publicRevision, sampledTick, viewerId, ownRole, ownWinConditions, alive, nightReady,
            deadYesVotesRemaining, abilities, prompts, knowledge, badTeamMembers, requiredPosition, nomination,
            earlyEndVote, vote, roleState, null);
  }

  public PlayerGameView combine(PublicMatchView shared) {
    // Pairing is strict, so a public snapshot one revision older or newer is rejected rather than
    // merged.
    if (!matchId.equals(shared.matchId()) || publicRevision != shared.revision()) {
      throw new IllegalArgumentException("Snapshots belong to different public revisions");
    }
    // Only the entry whose id equals viewerId is rebuilt, taking this view's alive flag; name,
    // hand state and seat come from the public entry.
    List<PlayerPublicView> players = shared.players().stream()
            .map(player -> player.id().equals(viewerId)
                    ? new PlayerPublicView(player.id(), player.name(), alive, player.handState(), player.seatIndex())
                    : player)
            .toList();
    // Ticks between the public sample and the private sample, clamped at zero so an older private
    // sample never adds time. Example: public sampled at 100 with 50 ticks left and private at 120
    // gives elapsed 20 and remaining 30.
    long elapsed = Math.max(0, sampledTick - shared.sampledTick());
    // A negative ticksRemaining passes through unchanged; otherwise the result floors at zero, so
    // 10 left with elapsed 20 yields 0.
    long remaining = shared.ticksRemaining() < 0 ? shared.ticksRemaining()
            : Math.max(0, shared.ticksRemaining() - elapsed);
    MeetingPublicView meeting = shared.meeting();
    // Only the discussion timer is aged; in every other meeting state the public meeting view is
    // used as is.
    if (meeting.state() == MeetingState.DISCUSSION) {
      meeting = new MeetingPublicView(meeting.state(),
              meeting.currentNominee(), meeting.boardOccupants(),
              Math.max(0, meeting.meetingRemainingTicks() - elapsed), meeting.nominationEndTick());
    }
    // Private fields (role, abilities, prompts, vote, role state) are mixed with shared fields
    // taken directly from the public snapshot.
    return new PlayerGameView(matchId, viewerId, shared.phase(), shared.round(), remaining, ownRole, ownWinConditions,
            alive, nightReady, deadYesVotesRemaining, abilities, prompts, knowledge, badTeamMembers, players,
            shared.publicActions(), shared.publicRoster(), shared.publicParameters(), requiredPosition, nomination,
            earlyEndVote, shared.tableLayout(), meeting, vote, shared.clientTiming(), shared.result(), roleState,
            shared.publicDeclarations(), shared.paused(), shared.publicActionMarkers(), shared.progress());
  }
}
