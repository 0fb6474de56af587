/*
 * Reads first-yes vote rules and their consumption facts from the ledger timeline, scanning the
 * whole timeline on each call.
 */
package net.dornerex.veiled.game.mechanics.meeting;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.mechanics.meeting.voting.state.FirstYesConsumption;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.FirstYesVoteRule;
import net.dornerex.veiled.game.session.state.GameSession;

public final class MeetingVoteEffects {
    private final GameSession session;

    public MeetingVoteEffects(GameSession session) {
        this.session = session;
    }

    /**
     * Keeps only rules for the current round that affect this voter, so earlier rounds never
     * appear. They are ordered by ascending priority, then the source player's seat index, then
     * rule id.
     */
    public List<FirstYesVoteRule> forVoter(UUID voter) {
        return session.ledger().timeline().stream()
                .map(fact -> fact.value())
                .filter(FirstYesVoteRule.class::isInstance)
                .map(FirstYesVoteRule.class::cast)
                .filter(rule -> rule.meetingRound() == session.round())
                .filter(rule -> rule.affectedVoter().equals(voter))
                .sorted(Comparator
                        .comparingInt(FirstYesVoteRule::priority)
                        .thenComparingInt(rule -> session.player(rule.source()).seatIndex())
                        .thenComparing(FirstYesVoteRule::id))
                .toList();
    }

    /**
     * True when a consumption fact for the rule's meeting round names a rule with the same id.
     */
    public boolean consumed(FirstYesVoteRule rule) {
        return session.ledger().timeline().stream()
                .map(fact -> fact.value())
                .filter(FirstYesConsumption.class::isInstance)
                .map(FirstYesConsumption.class::cast)
                .anyMatch(fact -> fact.round() == rule.meetingRound()
                        && fact.rule().id().equals(rule.id()));
    }
}
