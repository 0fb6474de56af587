/*
 * Works out which UI domains need a refresh by comparing the previous and current PlayerGameView.
 * With no previous view, a different match or a different self id, it marks CONTEXT, CLOCK,
 * LETTERS, DIAGRAM and ACTIONS. Otherwise each domain is added only when something it shows
 * differs. CLOCK follows timers and pause, and LETTERS follows the caller's flag. DIAGRAM follows
 * players, layout, history and role markers, and ACTIONS follows choices, votes, meeting state,
 * phase and result.
 */
package net.dornerex.veiled.client.session;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import net.dornerex.veiled.client.history.ClientMatchHistory;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.gameplay.publicview.MeetingPublicView;

final class ClientPresentation {
    private ClientPresentation() {}

    /**
     * current must be non-null, while previous may be null. CONTEXT is only ever added by the
     * first branch.
     */
    static Set<UiDomain> changes(PlayerGameView previous, PlayerGameView current, boolean lettersChanged) {
        if (previous == null || !previous.matchId().equals(current.matchId())
            || !previous.selfId().equals(current.selfId())) {
            return EnumSet.of(UiDomain.CONTEXT, UiDomain.CLOCK, UiDomain.LETTERS, UiDomain.DIAGRAM, UiDomain.ACTIONS);
        }
        var changes = EnumSet.noneOf(UiDomain.class);
        // A pause toggle also changes the available actions, so it marks both domains.
        if (previous.paused() != current.paused()) {
            changes.add(UiDomain.CLOCK);
            changes.add(UiDomain.ACTIONS);
        }
        if (lettersChanged) changes.add(UiDomain.LETTERS);
        // The meeting timer is compared only when both views have a meeting; a meeting starting or
        // ending is caught by sameMeeting for DIAGRAM and ACTIONS instead.
        if (previous.ticksRemaining() != current.ticksRemaining()
            || !Objects.equals(previous.clientTiming(), current.clientTiming())
            || previous.meeting() != null && current.meeting() != null
                && previous.meeting().meetingRemainingTicks() != current.meeting().meetingRemainingTicks()) {
            changes.add(UiDomain.CLOCK);
        }
        // Participant streams compare history by identity; others compare by value.
        var historyChanged = ClientMatchHistory.participantStream(current.matchId())
            ? previous.knowledge() != current.knowledge() || previous.publicActions() != current.publicActions()
            : !previous.knowledge().equals(current.knowledge())
                || !previous.publicActions().equals(current.publicActions());
        // Abilities and meeting differences feed both DIAGRAM and the ACTIONS check below.
        if (!previous.players().equals(current.players())
            || !Objects.equals(previous.tableLayout(), current.tableLayout())
            || !previous.abilities().equals(current.abilities())
            || historyChanged
            || !previous.publicActionMarkers().equals(current.publicActionMarkers())
            || !sameMeeting(previous.meeting(), current.meeting())
            || !previous.roleState().plaguePlayers().equals(current.roleState().plaguePlayers())
            || !previous.roleState().hostessNeighbours().equals(current.roleState().hostessNeighbours())
            || !previous.roleState().adderPoisonPlayers().equals(current.roleState().adderPoisonPlayers())
            || !previous.roleState().adderKillPlayers().equals(current.roleState().adderKillPlayers())) {
            changes.add(UiDomain.DIAGRAM);
        }
        if (!previous.abilities().equals(current.abilities())
            || !previous.prompts().equals(current.prompts())
            || previous.round() != current.round()
            || previous.phase() != current.phase()
            || previous.alive() != current.alive()
            || previous.nightReady() != current.nightReady()
            || previous.deadYesVotesRemaining() != current.deadYesVotesRemaining()
            || !Objects.equals(previous.vote(), current.vote())
            || !sameMeeting(previous.meeting(), current.meeting())
            || !Objects.equals(previous.nomination(), current.nomination())
            || !Objects.equals(previous.earlyEndVote(), current.earlyEndVote())
            || !Objects.equals(previous.result(), current.result())
            || !Objects.equals(previous.requiredPosition(), current.requiredPosition())) {
            changes.add(UiDomain.ACTIONS);
        }
        return changes;
    }

    /**
     * Two nulls are equal and one null differs. meetingRemainingTicks is left out here because the
     * clock check covers it.
     */
    private static boolean sameMeeting(MeetingPublicView previous,
                                       MeetingPublicView current) {
        if (previous == null || current == null) return previous == current;
        return previous.state() == current.state()
            && Objects.equals(previous.currentNominee(), current.currentNominee())
            && previous.boardOccupants().equals(current.boardOccupants())
            && previous.nominationEndTick() == current.nominationEndTick();
    }

}
