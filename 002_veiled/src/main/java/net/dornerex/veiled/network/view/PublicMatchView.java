/*
 * Holds the match facts every observer shares, stamped with a revision number and the tick at
 * which it was sampled. The compact constructor rejects a negative revision and freezes the
 * player, action and declaration lists. sameContent compares two snapshots while ignoring the
 * revision and every clock-driven value. withRevision restamps a snapshot without touching any
 * other field. PrivatePlayerView.combine requires a private view's publicRevision to equal this
 * revision before the two are merged.
 */
package net.dornerex.veiled.network.view;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.game.presentation.PublicDeclaration;

/** Public facts shared by every observer. */
public record PublicMatchView(UUID matchId, long revision, long sampledTick, MatchPhase phase, int round,
                              long ticksRemaining, List<PlayerPublicView> players, List<PublicActionView> publicActions,
                              RosterConfigurationView publicRoster, PublicMatchParametersView publicParameters,
                              TableLayoutView tableLayout,
                              MeetingPublicView meeting, ClientTimingView clientTiming, GameResultView result,
                              List<PublicDeclaration> publicDeclarations) {
    public PublicMatchView {
        // The revision must be zero or more, and PrivatePlayerView checks against it when pairing.
        if (revision < 0) throw new IllegalArgumentException("Negative public revision");
        // List.copyOf yields unmodifiable lists and throws NullPointerException for a null list or
        // a null element.
        players = List.copyOf(players); publicActions = List.copyOf(publicActions);
        publicDeclarations = List.copyOf(publicDeclarations);
    }

    /** Ignores the revision and the time-derived fields (sampled tick, remaining ticks). */
    public boolean sameContent(PublicMatchView other) {
        // A null other gives false. The meeting is compared field by field so that
        // meetingRemainingTicks is left out, because that value counts down like ticksRemaining.
        // result and currentNominee use Objects.equals, so two nulls count as equal.
        return other != null && matchId.equals(other.matchId) && phase == other.phase && round == other.round
                && players.equals(other.players) && publicActions.equals(other.publicActions)
                && publicRoster.equals(other.publicRoster) && publicParameters.equals(other.publicParameters)
                && tableLayout.equals(other.tableLayout)
                && clientTiming.equals(other.clientTiming) && Objects.equals(result, other.result)
                && publicDeclarations.equals(other.publicDeclarations)
                && meeting.state() == other.meeting.state() && Objects.equals(meeting.currentNominee(),
                other.meeting.currentNominee()) && meeting.boardOccupants().equals(other.meeting.boardOccupants())
                && meeting.nominationEndTick() == other.meeting.nominationEndTick();
    }

    /**
     * Every field except the revision is carried over. The constructor still applies, so a
     * negative nextRevision throws IllegalArgumentException.
     */
    public PublicMatchView withRevision(long nextRevision) {
        return new PublicMatchView(matchId, nextRevision, sampledTick, phase, round, ticksRemaining, players,
                publicActions, publicRoster, publicParameters, tableLayout, meeting, clientTiming, result,
                publicDeclarations);
    }
}
