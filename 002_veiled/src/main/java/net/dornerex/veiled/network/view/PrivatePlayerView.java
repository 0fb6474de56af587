/*
 * Holds the facts only one viewer may see, stamped with its own revision, the public revision it
 * pairs with, and the tick at which it was sampled. combine merges it with the matching
 * PublicMatchView into a PlayerGameView. The merge lets the private part overwrite the viewer's
 * alive flag, and it ages the public countdowns by the ticks between the two samples.
 */
package net.dornerex.veiled.network.view;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.meeting.MeetingState;

public record PrivatePlayerView(UUID matchId, long revision, long publicRevision, long sampledTick, UUID viewerId,
                                RolePublicView ownRole, List<String> ownWinConditions, boolean alive,
                                boolean nightReady, int deadYesVotesRemaining,
                                List<AbilityView> abilities, List<PendingPromptView> prompts, List<KnowledgeView> knowledge,
                                List<BadTeamMemberView> badTeamMembers, PositionView requiredPosition,
                                NominationView nomination, EarlyEndVoteView earlyEndVote, PrivateVoteView vote,
                                List<String> privateHitmanTargetRoleIds,
                                List<String> privateHitmanCompletedRoleIds,
                                int privateHunterTrophies) {
    /**
     * Rejects negative revisions, then stores every list as an unmodifiable copy. List.copyOf also
     * throws NullPointerException for a null list or a null element.
     */
    public PrivatePlayerView {
        if (revision < 0 || publicRevision < 0) throw new IllegalArgumentException("Negative private revision");
        ownWinConditions = List.copyOf(ownWinConditions); abilities = List.copyOf(abilities); prompts = List.copyOf(prompts);
        knowledge = List.copyOf(knowledge); badTeamMembers = List.copyOf(badTeamMembers);
        privateHitmanTargetRoleIds = List.copyOf(privateHitmanTargetRoleIds);
        privateHitmanCompletedRoleIds = List.copyOf(privateHitmanCompletedRoleIds);
    }

    /** Merges the shared snapshot with this viewer's private facts; the viewer's own entry takes the private alive flag. */
    public PlayerGameView combine(PublicMatchView shared) {
        // Pairing only succeeds when the match ids match and publicRevision equals the shared
        // snapshot's revision. A private view taken against an older public snapshot is rejected
        // rather than merged.
        if (!matchId.equals(shared.matchId()) || publicRevision != shared.revision())
            throw new IllegalArgumentException("Snapshots belong to different public revisions");
        // Only the entry whose id equals viewerId is rebuilt, keeping its name, hand state and
        // seat. The order of all other entries is left unchanged.
        List<PlayerPublicView> players = shared.players().stream().map(player -> player.id().equals(viewerId)
                ? new PlayerPublicView(player.id(), player.name(), alive, player.handState(), player.seatIndex()) : player).toList();
        // Ticks from the public sample to the private sample, clamped so that a private sample
        // taken earlier never adds time. For example, 130 - 100 gives 30, while 90 - 100 gives 0.
        long elapsed = Math.max(0L, sampledTick - shared.sampledTick());
        // A negative public remaining count passes through unchanged. Otherwise the count drops by
        // the elapsed ticks and floors at 0. For example, 200 with 30 elapsed gives 170, and 20
        // with 30 elapsed gives 0.
        long remaining = shared.ticksRemaining() < 0L ? shared.ticksRemaining() : Math.max(0L,
                shared.ticksRemaining() - elapsed);
        var meeting = shared.meeting();
        // Only in DISCUSSION is the meeting countdown aged, with the same elapsed ticks and the
        // same floor at 0. In any other state the shared meeting object is reused as is.
        if (meeting.state() == MeetingState.DISCUSSION)
            meeting = new MeetingPublicView(meeting.state(), meeting.currentNominee(),
                    meeting.boardOccupants(), Math.max(0L, meeting.meetingRemainingTicks() - elapsed),
                    meeting.nominationEndTick());
        // Phase, round, roster, parameters, layout, timing, result and declarations come from the
        // shared snapshot. Role, abilities, prompts, nomination, early-end vote, vote and the
        // hitman and hunter data come from this private view.
        return new PlayerGameView(matchId, viewerId, shared.phase(), shared.round(), remaining, ownRole, ownWinConditions,
                alive, nightReady, deadYesVotesRemaining, abilities, prompts, knowledge, badTeamMembers, players,
                shared.publicActions(), shared.publicRoster(), shared.publicParameters(), requiredPosition, nomination,
                earlyEndVote, shared.tableLayout(), meeting, vote, shared.clientTiming(), shared.result(),
                privateHitmanTargetRoleIds, privateHitmanCompletedRoleIds, privateHunterTrophies,
                shared.publicDeclarations());
    }
}
